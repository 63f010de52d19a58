package org.bellalia.common;

import java.io.File;
import java.io.IOException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.commons.tools.UscObservable;

public abstract class Activator {


    static Logger log = LoggerFactory.getLogger(Activator.class);

    static boolean listening = false;

    boolean checked = false;

    public UscObservable onDeactivate = new UscObservable();



    String appStogrageDir;

    public Activator(String appStogrageDir) {

        this.appStogrageDir = appStogrageDir;

        File file = new File(appStogrageDir);
        file.mkdirs();


    }

    public abstract void listenToChanges();

    public abstract boolean canGetASID();

    public boolean checkIsActivated() {
        try {

            if (canGetASID() == false) {
                _listenToChanges();
                return true;
            } else {
                File asidFile = getAsidFile();

                if (asidFile.exists() == false) {
                    return false;
                } else {
                    String asidContent = FileUtils.readFileToString(asidFile);
                    String validAsid = getAsidHex();
                    checked = true;
                    return asidContent.equalsIgnoreCase(validAsid);
                }
            }

        } catch (Exception e) {
            log.error("", e);
        }
        return false;
    }


    public void _listenToChanges() {

        if (listening)
            return;


        listenToChanges();


        listening = true;
    }

    private File getAsidFile() {
        String filePath = appStogrageDir + "/" + "asid.key";
        return new File(filePath);
    }


    public String getAsidHex() {
        String mAsId = getMid();
        return md5Hex(mAsId + "activated");
    }

    public String getMid() {
        String mac = getMac();
        String digest = md5Hex(mac + "somestring");
        return digest.substring(0, 6) + "-" + digest.substring(6, 12) + "-"
                + digest.substring(12, 18) + "-" + digest.substring(18, 24);
    }
    public abstract String  getMac() ;

    public void activateOverInternet(String serialNumber, String md5) throws ActivationFailedException, IOException {

        String url = "http://register.licensing.example/internal/ksrcode.php?serialnum=" + serialNumber + "&machinenum=" + md5;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost postRequest = new HttpPost(url);
        HttpResponse response = httpClient.execute(postRequest);
        String retStr = IOUtils.toString((response.getEntity().getContent()));

        retStr = StringUtils.replace(retStr, "\u0000", "");

        if (retStr.startsWith("0")) {
            throw new ActivationFailedBadInputException();
        } else if (retStr.startsWith("1")) {
            throw new ActivationFailedNoLeftException();
        } else if (retStr.startsWith("9")) {
            retStr = retStr + "2";
            activateManual(serialNumber, md5, retStr);
        }else{
            throw new ActivationFailedWrongServerResultException();
        }

    }


    void activateManual(String serialNumber, String md5, String ret) throws ActivationFailedException, IOException {

        if (!CheckActivationCode(md5, serialNumber, ret)) {
            throw new ActivationFailedWrongServerResultException();

        }
        writeAsid();

    }

    private void writeAsid() throws IOException {
        String validAsid = getAsidHex();
        FileUtils.write(getAsidFile(), validAsid);
    }

    private boolean CheckActivationCode(String mandat, String serialNumber, String ret) {

        String sn = serialNumber;
        String response = ret;
        try {
            sn = serialNumber.substring(7);

            String s = sn + mandat + "KL99DU8UJ";
            String afterMd5 = md5Hex(s);
            afterMd5 = afterMd5.substring(0, 24).toUpperCase();

            response = ret.substring(2);
            String response1 = StringUtils.replace(response, "-", "");
            response1 = response1.substring(0, 24);



            if (response1.equalsIgnoreCase(afterMd5) == false) {
                log.error("Response1 : " + response1 + " AfterMd5: " + afterMd5);
                return false;
            }
            return true;
        }catch (Exception e){
            log.error("SN: " + sn+ " Response: " +response+" \n" + e.toString());
            return false;
        }

    }

    public String md5Hex(String text) {

        byte[] bytes = DigestUtils.md5(text);
        return new String(Hex.encodeHex(bytes));
    }


    public class ActivationFailedException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    public class ActivationFailedBadInputException extends ActivationFailedException {
        private static final long serialVersionUID = 1L;
    }

    public class ActivationFailedNoLeftException extends ActivationFailedException {
        private static final long serialVersionUID = 1L;
    }

    public class ActivationFailedUnknownException extends ActivationFailedException {
        private static final long serialVersionUID = 1L;
    }

    public class ActivationFailedWrongServerResultException extends ActivationFailedException {
        private static final long serialVersionUID = 1L;
    }


}
