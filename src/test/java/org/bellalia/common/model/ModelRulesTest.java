/*
 * Fixes three model rules. Recalculating exam stats after a grade change rebuilds each question's
 * stats rather than adding to them. Removing the selected answer leaves no answer selected.
 * ClientMetaDataBase equality and hashing depend on the user and the address.
 */
package org.bellalia.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.bellalia.common.ClientMetaDataBase;
import org.bellalia.common.ExamsManager;
import org.bellalia.common.UserData;
import org.junit.Test;

public class ModelRulesTest {

	@Test
	public void aGradeChangeRebuildsEveryQuestionsStatsOnce() {
		ExamResultData results = new ExamResultData(null, "results");
		// Two students hand in the same mock exam, so each question's stats should count two
		// results.
		results.addResult("dana", ExamsManager.get().createMockExam(" A"));
		results.addResult("noam", ExamsManager.get().createMockExam(" A"));
		ExamData first = results.exams.get("dana");

		results.reCalcAllStats(first.examQuestions.get(0));
		// The second call must not add to the first; after both, each count is still 2, one for
		// each result.
		results.reCalcAllStats(first.examQuestions.get(0));

		for (QuestionResultStats stats : results.questionResultStatsMap.values()) {
			assertEquals(2, stats.count);
		}
	}

	@Test
	public void removingTheSelectedAnswerLeavesNoneSelected() {
		ExamQuestionData question = ExamsManager.get().createMockExam(" B").examQuestions.get(0);
		QuestionNodeData last = question.answers.get(question.answers.size() - 1);
		question.setTheSelectedAnswer(last);

		question.removeAnswer(last);

		// -1 is how getSelectedAnswer reports that no answer is selected.
		assertEquals(-1, question.getSelectedAnswer());
	}

	@Test
	public void clientsCompareByUserAndAddressAndHashAlike() {
		ClientMetaDataBase dana = new ClientMetaDataBase(new UserData("STUDENT", "dana", "Dana"), "127.0.0.5");
		Set<ClientMetaDataBase> seen = new HashSet<>();
		seen.add(dana);

		// A separately built client with the same user and address must be found in the HashSet,
		// which needs hashCode to agree with equals.
		assertTrue(seen.contains(new ClientMetaDataBase(new UserData("STUDENT", "dana", "Dana"), "127.0.0.5")));
		assertFalse(dana.equals(null));
		assertFalse(dana.equals("dana"));
		// Comparisons against an empty client are made from both sides, so equals must answer
		// false in either direction.
		assertFalse(dana.equals(new ClientMetaDataBase()));
		assertFalse(new ClientMetaDataBase().equals(dana));
	}
}
