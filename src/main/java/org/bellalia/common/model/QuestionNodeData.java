/*
 * Holds the text and optional image of a question title or answer, with a link to its owning
 * question. Both Java serialization and JSON carry the image as the string from bitmapSerializer:
 * getBmpHash produces it and setBmpHash turns it back into an image. Neither carries the parent
 * link.
 */
package org.bellalia.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.bellalia.common.ExamsManager;

public class QuestionNodeData implements Serializable {
    private static final long serialVersionUID = 1L;

    public String text;
    @JsonIgnore
    public ExamQuestionData parent;

    @JsonIgnore
    private Object image;
    String bmpHash = "";

    @JsonIgnore
    public Object getTheBitmap() {
        return image;
    }

    public QuestionNodeData() {

    }

    public QuestionNodeData(String text, ExamQuestionData parent) {
        this.text = text;
        this.parent = parent;
    }

    /**
     * Writes only the text and the encoded image, in the order readObject reads them back.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        bmpHash = getBmpHash();
        oos.writeObject(this.text);
        oos.writeObject(bmpHash);

    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        this.text = (String) ois.readObject();
        bmpHash = (String) ois.readObject();
        setBmpHash(bmpHash);

    }

    @JsonIgnore
    public void setTheBitmap(Object bmp) {
        this.image = bmp;
    }

    public String getBmpHash() {

        // A node without an image encodes as null.
        if (image == null){
            return null;
        }
        bmpHash = ExamsManager.get().bitmapSerializer.bitmapToString(image);
        return bmpHash;
    }

    public void setBmpHash(String bmpHash) {
        this.bmpHash = bmpHash;
        // A null or empty string leaves any current image in place.
        if (StringUtils.isEmpty(bmpHash)) {
            return;
        }
        image = ExamsManager.get().bitmapSerializer.stringToBitmap(bmpHash);
    }


}
