/*
 * Plain data for a quiz: a quiz holds questions and reserve questions, and each question holds its
 * answers with a correct flag and a hit count.
 */
package com.valvobex.api;

import java.util.ArrayList;
import java.util.List;

public class ValvobexQuiz{
	public static class ValvobexQuestion{
		public static class ValvobexAnswer{
			public int id;
			public String answer;
			public boolean correct;
			public int hits;
		}
		public int id;
		public int level;
		public int score;
		public int timeLimit;
		public int timeBonus;
		public String question;
		public List<ValvobexAnswer> answers = new ArrayList<ValvobexAnswer>();
	}
	public int id;
	public int level;
	public String name;
	public String description;
	public int coins;
	public boolean isLocked;
	/**
	 * Unlike each question's answers list, both question lists start null.
	 */
	public List<ValvobexQuestion> questions;
	public List<ValvobexQuestion> reserves;
}
