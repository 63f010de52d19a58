package org.bellalia.student;

import android.content.Intent;
import android.os.Bundle;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.commands.CommandQuiz;
import org.bellalia.common.model.QuizData;
import org.bellalia.common.net.UscMessage;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.ui.QuizHelperBase;
import org.bellalia.commons.tools.UscObservable;
import org.bellalia.student.ui.MainActivity;

/**
 * The Class QuizManager.
 */
public class QuizManager
{

	/** The logger. */
	static Logger log = LoggerFactory.getLogger(QuizManager.class);

	/** The current quiz. */
	QuizData currQuiz;

	/** The on quiz changed listener. */
	UscObservable onQuizChanged = new UscObservable();

	/**
	 * The Class Holder.
	 */
	public static class Holder
	{

		/** The Constant INSTANCE. */
		static final QuizManager INSTANCE = new QuizManager();
	}

	/** The selected answer button. */
	public QuizHelperBase.QuizButtonMetaData selectedAnswerButton;

	/**
	 * Gets the quiz manager instance.
	 *
	 * @return the quiz manager
	 */
	public static QuizManager get()
	{
		// The holder class is initialised only on the first call, so the single instance is
		// created lazily and the JVM's class initialisation makes that creation thread-safe.
		return Holder.INSTANCE;
	}

	/**
	 * Instantiates a new quiz manager.
	 */
	private QuizManager()
	{
	}

	/**
	 * Gets the selected answer button.
	 *
	 * @return the selected answer button
	 */
	public QuizHelperBase.QuizButtonMetaData getSelectedAnswerButton()
	{
		return selectedAnswerButton;
	}

	/**
	 * Gets the on quiz changed listener.
	 *
	 * @return the on quiz changed listener
	 */
	public UscObservable getOnQuizChanged()
	{
		return onQuizChanged;
	}

	/**
	 * Gets the curr quiz.
	 *
	 * @return the curr quiz
	 */
	public QuizData getCurrQuiz()
	{
		return currQuiz;
	}

	/**
	 * Registers for incoming quiz commands.
	 *
	 * @param cc
	 *            the class controler
	 */
	public void init(ClassControlerBase cc)
	{
		// Each call adds another observer, so calling init twice handles every quiz command twice.
		cc.getConnectionManagerBase().getOnMessageArrived().addObserver(new Observer()
		{

			@Override
			public void update(Observable o, Object arg)
			{
				// Assumes everything published on this observable is a UscMessage; anything else
				// throws ClassCastException here.
				UscMessage msg = (UscMessage) arg;
				// Messages carrying other data, or null data, are ignored.
				if (msg.getData() instanceof CommandQuiz)
				{
					CommandQuiz cq = (CommandQuiz) msg.getData();
					// Stored before notifying so observers calling getCurrQuiz see the new quiz.
					currQuiz = cq.getQuizData();

					// inform observers
					onQuizChanged.notifyObservers(currQuiz);

					Bundle b = new Bundle();
					b.putString("action", "quiz");
					Intent i = new Intent(StudentClassControler.get().getAppContext(), MainActivity.class);
					i.putExtras(b);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try
					{

						// from service must start the activity with the new task flag
						ActivityTools.startActivityFromService(true, StudentClassControler.get().getAppContext(), MainActivity.class.getCanonicalName(), i);

					}
					catch (Exception e)
					{
						// A launch failure is only logged; the quiz is already stored and
						// observers notified.
						log.error("", e);
					}

				}

			}
		});
	}
}
