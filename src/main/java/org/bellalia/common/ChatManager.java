/*
 * Turns chat commands arriving through the class controller's connection manager into formatted
 * lines, stores them in one shared history and notifies observers. The single instance comes from
 * get(), and init must attach it to a controller before arriving messages reach
 * handleMessageArrived. On the teacher side, with chat to everyone switched on, each incoming
 * message is passed to the other students with its original sender attached.
 */
package org.bellalia.common;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.commands.CommandChat;
import org.bellalia.common.model.Repository;
import org.bellalia.common.net.UscMessage;
import org.bellalia.commons.tools.UscObservable;

public class ChatManager {
    /**
     * Formatted lines in arrival order; getHistory hands out this list itself.
     */
    ArrayList<ChatMessage> history = new ArrayList<ChatMessage>();
    boolean chatWithAll = false;
    UscObservable onMessage = new UscObservable();
    public UscObservable onPreMessage = new UscObservable();
    private ClassControlerBase classControlerBase;

    static Logger log = LoggerFactory.getLogger(ChatManager.class);

    /**
     * The nested holder's static field is built on first use, and class initialization makes it a
     * single instance.
     */
    public static ChatManager get() {
        return Holder.INSTANCE;
    }

    public static class Holder {
        static final ChatManager INSTANCE = new ChatManager();
    }

    private ChatManager() {
    }

    public boolean isChatWithAll() {
        return chatWithAll;
    }

    public void setChatWithAll(boolean chatWithAll) {
        this.chatWithAll = chatWithAll;
    }

    public UscObservable getOnMessage() {

        return onMessage;
    }

    public ArrayList<ChatMessage> getHistory() {
        return history;
    }

    public void init(ClassControlerBase classControlerBaseArg) {
        this.classControlerBase = classControlerBaseArg;
        this.classControlerBase.getConnectionManagerBase().getOnMessageArrived().addObserver(new Observer() {
            @Override
            public void update(Observable observable, final Object item) {
                handleMessageArrived((UscMessage) item);

            }
        });
    }

    protected void handleMessageArrived(UscMessage message) {
        // Payloads other than CommandChat are ignored.
        if (message.getData() instanceof CommandChat) {
            CommandChat com = (CommandChat) message.getData();
            String senderID = message.getFrom();
            try {
                boolean isTeacher = classControlerBase.getType().equalsIgnoreCase("TEACHER");
                // only messages relayed by the teacher carry the original sender
                if (!isTeacher && !StringUtils.isEmpty(com.getSenderID())) senderID = com.getSenderID();
                // For sender s1 and message hi this yields s1: hi.
                String formatted = String.format(Locale.US, "%s: %s", senderID,
                    com.getMessage());
                ChatManager.get().appendHistory(new ChatMessage(formatted.toString(), false));
                onPreMessage.notifyObservers();
                onMessage.notifyObservers(formatted);
                if (isTeacher) {
                    // forward the message to the other students when chatting with everyone
                    if (isChatWithAll()) {
                        ArrayList<String> students = Repository.get().getStudents();
                        // The original sender is dropped from the recipients so it does not
                        // receive its own message back.
                        students.remove(message.getFrom());
                        // Stamping the sender lets receiving students show who wrote it, through
                        // the check above.
                        com.setSenderID(message.getFrom());
                        classControlerBase.send(students, com);
                    }

                }
            } catch (Exception e) {
                // Failures, including a null controller before init, are logged and swallowed; the
                // history may already hold the line.
                log.error("", e);
            }


        }
    }


    public void appendHistory(ChatMessage d) {
        history.add(d);
    }
}
