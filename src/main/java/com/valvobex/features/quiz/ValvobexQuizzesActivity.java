/*
 * Shows the quizzes fetched from the server and sends each tap either into the quiz or into an
 * unlock dialog. onCreate attaches the adapter, shows a progress bar and requests the list. The
 * gotQuizzes callback hands the same list to both the activity field and the adapter, then
 * refreshes the rows on the UI thread. The dialog offers three buttons: unlock this quiz, unlock
 * all quizzes, or open the coin store. Each unlock request shows the progress bar first, and its
 * onDone hides it, clears isLocked locally and redraws the list.
 */
package com.valvobex.features.quiz;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexQuiz;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;

import java.util.List;

/**
 * Activity that shows available quizzes, and a callback method to unlock them
 */
public class ValvobexQuizzesActivity extends ValvobexFeatureActivity {
    private ValvobexQuizzesAdapter adapter;
    private ValvobexTitleBar titleBar;
    /**
     * coins for unlocking all quizzes, used in the unlock quiz dialog
     */
    protected int unlockAllQuizzesCoins = 0;
    /**
     * Holds the same list object the adapter renders, so changing isLocked on an entry here
     * changes that row after notifyDataSetChanged.
     */
    protected List<ValvobexQuiz> quizzes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ValvobexResources.getResourceId("layout/valvobex_quizzes"));

        titleBar = initTitleBar();
        titleBar.setTitle(getString(ValvobexResources.getResourceId("string/valvobex_text_choose_quiz")));

        ListView listView = (ListView) findViewById(ValvobexResources.getResourceId("id/valvobexList"));
        adapter = new ValvobexQuizzesAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes this activity's list, which is the adapter's list too, so
                // the tapped row and the quiz always match.
                final ValvobexQuiz quiz = quizzes.get(position);
                if (!quiz.isLocked) {
                    Intent intent = new Intent(ValvobexQuizzesActivity.this, ValvobexQuizActivity.class);
                    // The quiz screen receives the quiz id under the "quizId" extra.
                    intent.putExtra("quizId", quiz.id);
                    startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
                } else {
                    displayUnlockDialog(quiz);
                }
            }
        });

        // The progress bar stays up until updateList hides it after the reply arrives.
        ValvobexDisplayUtils.setProgressBar(ValvobexQuizzesActivity.this, true);
        new ValvobexProtocolWrapper(new ValvobexEventListener() {
            @Override
            public void gotQuizzes(List<ValvobexQuiz> aQuizzes, Integer aUnlockAllQuizzesCoins) {
                if (aUnlockAllQuizzesCoins != null) {
                    unlockAllQuizzesCoins = aUnlockAllQuizzesCoins;
                }

                quizzes = aQuizzes;
                adapter.setItems(aQuizzes);
                // updateList moves the refresh onto the UI thread, so it works whichever thread
                // delivers this callback.
                updateList();
            }
        }).getQuizzes();
    }


    /**
     * Displays the quiz unlock dialog
     */
    protected void displayUnlockDialog(final ValvobexQuiz quiz) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // With FLAG_DIM_BEHIND set below, 0.6 darkens the list behind the translucent dialog.
        params.dimAmount = 0.6f;
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        dialog.setContentView(ValvobexResources.getResourceId("layout/valvobex_quizzes_unlock"));
        ValvobexPurchaseHintsButton thisQuiz = (ValvobexPurchaseHintsButton)dialog.findViewById(ValvobexResources.getResourceId("id/valvobexQuizUnlock"));
        thisQuiz.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_this_quiz")));
        thisQuiz.setPrice(String.format(getString(ValvobexResources.getResourceId("string/valvobex_text_quiz_coins_cost")), quiz.coins));
        // The button is disabled only when a user is known and has too few coins; for example, 40
        // coins against a price of 50 disables it. With no user it stays enabled.
        if (ValvobexPreferences.instance.user != null && ValvobexPreferences.instance.user.coins < quiz.coins) {
            thisQuiz.setEnabled(false);
        }
        thisQuiz.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The unlock runs asynchronously; the progress bar shown next is hidden in
                // unlockQuiz's onDone.
                unlockQuiz(quiz);
                ValvobexDisplayUtils.setProgressBar(ValvobexQuizzesActivity.this, true);
                dialog.dismiss();
            }
        });

        ValvobexPurchaseHintsButton allQuizzes = (ValvobexPurchaseHintsButton)dialog.findViewById(ValvobexResources.getResourceId("id/valvobexQuizUnlockAll"));
        allQuizzes.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_all_quizzes")));
        allQuizzes.setPrice(String.format(getString(ValvobexResources.getResourceId("string/valvobex_text_quiz_coins_cost")), unlockAllQuizzesCoins));
        // This is the same coin check as above, but against the bundle price taken from the
        // quizzes reply.
        if (ValvobexPreferences.instance.user != null && ValvobexPreferences.instance.user.coins < unlockAllQuizzesCoins) {
            allQuizzes.setEnabled(false);
        }
        allQuizzes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                unlockAllQuizzes();
                ValvobexDisplayUtils.setProgressBar(ValvobexQuizzesActivity.this, true);
                dialog.dismiss();
            }
        });
        
        ValvobexPurchaseHintsButton buyCoins = (ValvobexPurchaseHintsButton)dialog.findViewById(ValvobexResources.getResourceId("id/valvobexQuizStore"));
        buyCoins.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_purchase_coins")));
        // An empty price leaves the store button with no cost shown.
        buyCoins.setPrice("");
        buyCoins.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The dialog is closed before the store opens, so it is gone when the user
                // returns.
                dialog.dismiss();
                Intent intent = new Intent(ValvobexQuizzesActivity.this, ValvobexQuizStoreActivity.class);
                startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
            }
        });

        dialog.show();
    }

    /**
     * Adapter refreshes must run on the UI thread. This also hides the progress bar that onCreate
     * showed.
     */
    private void updateList() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
                ValvobexDisplayUtils.setProgressBar(ValvobexQuizzesActivity.this, false);
            }
        });
    }

    /**
     * Tells the server to unlock the quiz
     */
    protected void unlockQuiz(final ValvobexQuiz quiz) {
        new ValvobexProtocolWrapper(new ValvobexEventListener() {
            @Override
            public void onDone() {
                ValvobexQuizzesActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        ValvobexDisplayUtils.setProgressBar(ValvobexQuizzesActivity.this, false);
                        // The change is made in the shared quiz object, so after the refresh its
                        // row label switches from unlock to play and taps open the quiz.
                        quiz.isLocked = false;
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).unlockQuiz(quiz.coins, quiz.id);
    }

    /**
     * Tells the server to unlock all quizzes
     */
    protected void unlockAllQuizzes() {
        new ValvobexProtocolWrapper(new ValvobexEventListener() {
            public void onDone() {
                ValvobexQuizzesActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        ValvobexDisplayUtils.setProgressBar(ValvobexQuizzesActivity.this, false);
                    	
                        // Every quiz in the list is marked unlocked, but only once the server
                        // reports the bulk unlock done.
                        for (ValvobexQuiz quiz : quizzes) {
                            quiz.isLocked = false;
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).unlockAllQuizzes(unlockAllQuizzesCoins);
    }
}
