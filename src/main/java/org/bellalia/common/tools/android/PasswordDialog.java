/*
 * Shows a modal password dialog that either checks the current password or sets a new one. show()
 * builds the inner PasswordView, whose init assigns the EditText and TextView fields of the outer
 * object that the OK handler then reads. The password lives in default SharedPreferences, as a
 * SHA-256 hash under "passwordhash" or as plain text under "password", chosen by useHashedPwd.
 * Callers read the outcome afterwards through isConfirmed and selectedPwd.
 */
package org.bellalia.common.tools.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellalia.commons.tools.R;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordDialog {

    static Logger log = LoggerFactory.getLogger(PasswordDialog.class);

    private final String title;
    private final boolean isChangePwd;

    /**
     * Set only in change mode after both new entries match, whether or not it is saved locally.
     */
    public String selectedPwd;

    /**
     * Stays false until OK passes validation; Cancel leaves it false.
     */
    boolean result = false;
    private AlertDialog alertDialog;
    private Button ok, cancel;
    private Context context;
    private EditText oldPwd, Pwd1, Pwd2;
    private TextView PwdProblem, TextView_Pwd1, TextView_Pwd2;
    private PasswordView passwordView;
    /**
     * When false in change mode, the current password is neither asked for nor checked, and the
     * new one is not stored.
     */
    private boolean saveLocaly;

    public boolean isUseHashedPwd() {
        return useHashedPwd;
    }

    public void setUseHashedPwd(boolean useHashedPwd) {
        this.useHashedPwd = useHashedPwd;
    }

    /**
     * Defaults to true; it selects both the key written by setNewPwd and the check in
     * checkCurrPwd.
     */
    boolean useHashedPwd = true;

    public boolean isConfirmed() {
        return result;
    }

    public PasswordDialog(Context context, String title, boolean changePwd, boolean saveLocaly)
    {
        this.context = context;
        this.title = title;
        this.isChangePwd = changePwd;
        this.saveLocaly = saveLocaly;
    }

    /**
     * Defaults saveLocaly to true, so a change requires the current password and stores the new
     * one.
     */
    public PasswordDialog(Context context,String title, boolean changePwd )
    {
        this(context, title, changePwd, true);
    }

    /**
     * Each call builds a new view and dialog and replaces the stored field references.
     */
    public AlertDialog show() {
        passwordView = new PasswordView(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, so back or an outside tap cannot close it; only Cancel or a valid OK
        // does.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // handled by the button's own click listener set after show()
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setView(passwordView);

        alertDialog = builder.show();
        // Replaces the positive button's listener after show(), because the builder's listener
        // always dismisses; here a wrong entry shows an error and the dialog stays open.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isChangePwd) {
                    if(saveLocaly) {
                        if (!checkCurrPwd(oldPwd.getText().toString())) {
                            PwdProblem.setText(R.string.wrong_password);
                            return;
                        }
                    }
                    // New passwords are compared exactly; an empty pair matches and is accepted.
                    if (!Pwd1.getText().toString().equals(Pwd2.getText().toString())) {
                        PwdProblem.setText(R.string.password_do_not_match);
                        return;
                    }
                    selectedPwd = Pwd1.getText().toString();
                    if(saveLocaly) {
                        setNewPwd(Pwd1.getText().toString(), useHashedPwd, context);
                    }
                    result = true;
                    alertDialog.dismiss();
                } else {
                    // Check mode: a wrong entry keeps the dialog open with the error text.
                    if (!checkCurrPwd(oldPwd.getText().toString())) {
                        PwdProblem.setText(R.string.wrong_password);
                        result = false;
                    } else {
                        result = true;
                        alertDialog.dismiss();
                    }
                }
            }
        });
        return alertDialog;
    }


    /**
     * Inner class, so init writes straight into the outer dialog's fields; those fields stay null
     * until show() creates this view.
     */
    public class PasswordView extends LinearLayout {
        public EditText editText;

        public PasswordView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            this.init(context);
        }

        public PasswordView(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.init(context);
        }

        public PasswordView(Context context) {
            super(context);
            this.init(context);
        }

        public void init(Context context) {
            setOrientation(LinearLayout.VERTICAL);
            View inflated = LayoutInflater.from(context).inflate(R.layout.password_dialog3, this);

            oldPwd = (EditText) inflated.findViewById(R.id.EditText_OldPwd);
            Pwd1 = (EditText) inflated.findViewById(R.id.EditText_Pwd1);
            Pwd2 = (EditText) inflated.findViewById(R.id.EditText_Pwd2);

            TextView_Pwd1 = (TextView) inflated.findViewById(R.id.TextView_Pwd1);
            TextView_Pwd2 = (TextView) inflated.findViewById(R.id.TextView_Pwd2);

            // Changing without local saving has no current password to confirm, so its row is hidden.
            if(!saveLocaly && isChangePwd) {
                inflated.findViewById(R.id.TextView_OldPwd).setVisibility(View.GONE);
                oldPwd.setVisibility(View.GONE);
            }

            ok = (Button) inflated.findViewById(R.id.buttonOK);
            cancel = (Button) inflated.findViewById(R.id.buttonCancel);

            PwdProblem = (TextView) inflated.findViewById(R.id.TextView_PwdProblem);

            // In check mode only the current-password row stays visible.
            if (isChangePwd == false) {
                Pwd1.setVisibility(View.GONE);
                Pwd2.setVisibility(View.GONE);
                TextView_Pwd1.setVisibility(View.GONE);
                TextView_Pwd2.setVisibility(View.GONE);
            }

        }
    }


    /**
     * An empty password is stored as an empty hash; a hashing error is logged and nothing is
     * written.
     */
    public static void setNewPwd(String newPwd, boolean useHashedPwd, Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if(useHashedPwd) {
            try {
                String pwdhash = StringUtils.isNotEmpty(newPwd) ? EncryptTools.sha256(newPwd) : "";
                sp.edit().putString("passwordhash", pwdhash).apply();

            } catch (Exception e) {
                log.error("", e);
            }
        } else {
            sp.edit().putString("password", newPwd).apply();
        }
    }


    /**
     * In hashed mode the stored hash has whitespace removed and is compared ignoring case, so a
     * hex hash in either case matches; an empty entry matches only an empty or missing hash.
     */
    protected boolean checkCurrPwd(String currPwd) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        if(useHashedPwd) {
            String pwdhash = StringUtils.deleteWhitespace(sp.getString("passwordhash", ""));
            try {
                return StringUtils.equalsIgnoreCase(pwdhash, StringUtils.isNotEmpty(currPwd) ? EncryptTools.sha256(currPwd) : "");
            } catch (Exception e) {
                log.error("", e);
                return false;
            }
        } else {
            String pwd = sp.getString("password", "");
            // In plain mode an unset or empty stored password accepts any entry.
            if (pwd.isEmpty()) {
                return true;
            }
            return pwd.equals(currPwd);

        }

    }

    /**
     * Returns the current-password field text, so it needs show() to have run first.
     */
    public String getPassword() {
        return oldPwd.getText().toString();
    }


    /**
     * Moves a plain password to hashed storage by writing its hash first, then removing the plain
     * "password" key.
     */
    public static void fixOldPwd(Context context, String pwd) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        PasswordDialog.setNewPwd(pwd, true, context);
        sp.edit().remove("password").apply();
    }
}
