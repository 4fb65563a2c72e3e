/*
 * Lets the user propose a question, its correct answer and three wrong answers for one quiz,
 * identified by the "quizId" extra. Without a non-zero id the screen closes at once. The done
 * button reads the five text fields, sends them with the id to the server, and on completion shows
 * a thank-you dialog on the UI thread whose OK button closes the screen.
 */
package com.valvobex.features.quiz;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;

/**
 * This activity lets the user suggest a question for a quiz
 *
 */
public class ValvobexSuggestQuestionActivity extends ValvobexFeatureActivity {
    private int quizId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ValvobexResources.getResourceId("layout/valvobex_suggest_question"));

        Bundle extras = getIntent().getExtras();
        // A missing extra yields the default 0, which is treated as no quiz.
        quizId = extras.getInt("quizId", 0);

        if (quizId == 0) {
            // The return stops setup, so no done listener is attached to a screen that is closing.
            finish();
            return;
        }

        findViewById(ValvobexResources.getResourceId("id/valvobexDone")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The fields are read at tap time, so the text sent is whatever is typed then; an
                // empty field is sent as an empty string.
                String questionBody = ((TextView)findViewById(ValvobexResources.getResourceId("id/scringoText1"))).getText().toString();
                String correctAnswer = ((TextView)findViewById(ValvobexResources.getResourceId("id/scringoText2"))).getText().toString();
                String wrongAnswer1 = ((TextView)findViewById(ValvobexResources.getResourceId("id/scringoText3"))).getText().toString();
                String wrongAnswer2 = ((TextView)findViewById(ValvobexResources.getResourceId("id/scringoText4"))).getText().toString();
                String wrongAnswer3 = ((TextView)findViewById(ValvobexResources.getResourceId("id/scringoText5"))).getText().toString();

                // The request carries the quiz id and the five strings in order: question, correct
                // answer, then the three wrong answers.
                new ValvobexProtocolWrapper(new ValvobexEventListener() {
                    public void onDone() {
                        // onDone may not arrive on the UI thread, so the dialog is posted there
                        // before it is shown.
                        ValvobexSuggestQuestionActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                ValvobexDisplayUtils.displayYesNoDialog(ValvobexSuggestQuestionActivity.this,
                                        getString(ValvobexResources.getResourceId("string/valvobex_text_thank_you")),
                                        getString(ValvobexResources.getResourceId("string/valvobex_text_thank_you_for_sending_this_question")),
                                        null,
                                        getString(ValvobexResources.getResourceId("string/valvobex_text_ok")),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The screen closes only after the user acknowledges
                                                // the thank-you dialog.
                                                finish();
                                            }
                                        });
                            }
                        });
                    }
                }).suggestQuizQuestion(quizId, questionBody, correctAnswer, wrongAnswer1, wrongAnswer2, wrongAnswer3);
            }
        });
    }
}
