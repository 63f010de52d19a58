package org.bellalia.common.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.R;
import org.bellalia.common.model.QuizData;

/**
 * creates the quiz view and manages the quiz answer buttons
 * related to the quiz layout
 */
public abstract class QuizHelperBase {

    static Logger log = LoggerFactory.getLogger(QuizHelperBase.class);

    ClassControlerBase classControlerBase;

    public View view;

    public ArrayList<QuizButtonMetaData> buttons = new ArrayList<QuizButtonMetaData>();
    public EditText editTextQuestion;
    public QuizButtonMetaData selectedAnswerButton;

    private static int selectedAnswerButtonIndex;

    /**
     * this method creates the layout view
     * and initializes answer buttons array
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The fragment's container is passed only for layout params; attachToRoot false leaves
        // adding the view to the caller.
        view = inflater.inflate(R.layout.action_quiz_layout, container, false);

        // The list is rebuilt on every inflation, so the buttons always refer to views in the
        // current layout and never to an older one.
        buttons.clear();

        QuizButtonMetaData tempButton;
        // Each button's serial equals its position in buttons (0 to 3), which loadQuiz and the
        // static selected index both rely on.
        tempButton = new QuizButtonMetaData((EditText) view.findViewById(R.id.editTextQuizA), false, R.drawable.quiz_stu_ans1_selected, R.drawable.quiz_stu_ans1, 0);
        buttons.add(tempButton);

        tempButton = new QuizButtonMetaData((EditText) view.findViewById(R.id.editTextQuizB), false, R.drawable.quiz_stu_ans2_selected, R.drawable.quiz_stu_ans2, 1);
        buttons.add(tempButton);

        tempButton = new QuizButtonMetaData((EditText) view.findViewById(R.id.editTextQuizC), false, R.drawable.quiz_stu_ans3_selected, R.drawable.quiz_stu_ans3, 2);
        buttons.add(tempButton);

        tempButton = new QuizButtonMetaData((EditText) view.findViewById(R.id.editTextQuizD), false, R.drawable.quiz_stu_ans4_selected, R.drawable.quiz_stu_ans4, 3);
        buttons.add(tempButton);

        editTextQuestion = (EditText) view.findViewById(R.id.editTextQuestion);

        return view;
    }

    /**
     * return current quiz data
     */
    public QuizData getCurrentQuiz() throws Exception {
        EditText editTextQuestion = (EditText) view.findViewById(R.id.editTextQuestion);
        int selectedAnswerSerial = getAnswerSerial();
        ArrayList<String> tempAnsArray = new ArrayList<String>();
        // Blank answers are skipped, so the array is compacted: with only A and C filled, answers
        // holds two entries and C's text sits at index 1, which the serial then names.
        for (QuizButtonMetaData iButtonData : buttons) {
            String answer = iButtonData.getAnswer();
            if (StringUtils.isNotEmpty(answer)) {
                if (iButtonData == selectedAnswerButton) {
                    selectedAnswerSerial = tempAnsArray.size();
                }
                tempAnsArray.add(answer);
            }
        }
        String[] answers = tempAnsArray.toArray(new String[tempAnsArray.size()]);

        QuizData qd = new QuizData(editTextQuestion.getText().toString(), selectedAnswerSerial, answers);
        return qd;
    }

    /**
     * if no answer is selected then the serial
     * of the first answer button is returned
     */
    public int getAnswerSerial() {
        if (selectedAnswerButton != null)
            return selectedAnswerButton.getAnswerSerial();
        return 0;
    }

    /**
     * loads the answers written into the answer
     * buttons in the string array of the quizData object into the corresponding
     * buttons according to their serial number
     *
     * @param quizData
     */
    public void loadQuiz(QuizData quizData, boolean safe) {
        clearAllFields();

        String question = quizData.getQuestion();
        editTextQuestion.setText(question);

        String[] answers = quizData.getAnswers();

        for (int i = 0; i < 4; i++) {
            log.debug("loadQuiz called " + i);
            // Every slot is made visible first, so a slot hidden by an earlier, shorter quiz shows
            // again. Slots past the end of answers are hidden, and answers beyond four are not
            // shown.
            buttons.get(i).getEditText().setVisibility(View.VISIBLE);

            if (i < answers.length) {
                buttons.get(i).setText(answers[i]);
            } else {
                buttons.get(i).getEditText().setVisibility(View.INVISIBLE);
            }
        }
        // The selection comes from the static index, so it is shared by all instances; one past
        // the answers shown falls back to the first. Clicking the button re-applies its background
        // through onClick.
        int index = getSelectedAnswerButtonIndex();
        if (index >= answers.length) {
            index = 0;
        }
        buttons.get(index).getEditText().performClick();

    }

    abstract public void loadQuiz(QuizData quizData);

    /**
     * sets all radios to unchecked and erases the
     * quiz data of the current quiz
     */
    public void clearAllFields() {
        // selectedAnswerButton is left as is, so the next click still deselects it.
        for (QuizButtonMetaData iButtonData : buttons) {
            iButtonData.clear();
            iButtonData.select(false);
        }
        editTextQuestion.setText("");
    }

    public void onSaveInstanceState(Bundle outState) {

        QuizData currentQuiz = null;
        try {
            currentQuiz = getCurrentQuiz();
            outState.putSerializable("currentQuiz", currentQuiz);
        } catch (Exception e) {
            log.error("", e);
        }

        // The selection is saved as the saved quiz's serial, which names the compacted answers
        // that the restore shows. Without a quiz the exception is caught and logged, and no entry
        // is written.
        try {
            outState.putInt("selectedAnswerButtonNum", currentQuiz.getAnswer());
        } catch (Exception e) {
            log.error("", e);
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {

        QuizData currentQuiz;
        if (savedInstanceState == null)
            return;

        currentQuiz = (QuizData) savedInstanceState.getSerializable("currentQuiz");
        if (currentQuiz == null) {
            return;
        }

        // Called with safe true. The saved selection becomes the static index that loadQuiz
        // selects.
        setSelectedAnswerButtonIndex(savedInstanceState.getInt("selectedAnswerButtonNum", 0));
        loadQuiz(currentQuiz, true);
    }

    /**
     * Static, so the value outlives the instance and is shared across every quiz helper.
     */
    public static int getSelectedAnswerButtonIndex() {
        return selectedAnswerButtonIndex;
    }

    public static void setSelectedAnswerButtonIndex(int selectedAnswerButtonIndex) {
        QuizHelperBase.selectedAnswerButtonIndex = selectedAnswerButtonIndex;
    }

    /**
     * an object meta data about the button
     *
     */
    public class QuizButtonMetaData implements View.OnClickListener {
        private final EditText editText;
        private int answerSerial;
        boolean selected;
        int selectedResource;
        int unselectedResource;

        public QuizButtonMetaData(EditText b, boolean selected, int selectedResourceId, int unselectedResourceId, int answerSerial) {
            this.editText = b;
            this.answerSerial = answerSerial;
            // Registers itself as the field's click listener. The selected flag is only stored,
            // and the background changes only through select.
            b.setOnClickListener(this);
            this.selected = selected;
            this.selectedResource = selectedResourceId;
            this.unselectedResource = unselectedResourceId;
        }

        public void setText(String text) {
            editText.setText(text);
        }

        public void clear() {
            editText.setText("");
        }

        public String getAnswer() {
            String answer = editText.getText().toString();
            return answer;
        }

        public int getAnswerSerial() {
            return answerSerial;
        }

        @Override
        public void onClick(View v) {

            // On the first click the old selection is this button itself, so the deselect below is
            // undone at once by select(true).
            if (selectedAnswerButton == null) {
                selectedAnswerButton = this;
                setSelectedAnswerButtonIndex(selectedAnswerButton.getAnswerSerial());
            }

            selectedAnswerButton.select(false);
            selectedAnswerButton = this;
            selectedAnswerButton.select(true);
            setSelectedAnswerButtonIndex(selectedAnswerButton.getAnswerSerial());
        }

        public void select(boolean b) {
            if (b) {
                editText.setBackgroundResource(selectedResource);
                this.selected = true;
            } else {
                editText.setBackgroundResource(unselectedResource);
                this.selected = false;
            }
        }

        public TextView getEditText() {
            return editText;
        }
    }
}
