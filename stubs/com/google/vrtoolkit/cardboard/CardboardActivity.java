// A plain stand-in for the Cardboard SDK's CardboardActivity, which no registry serves: only the
// members the app calls.
package com.google.vrtoolkit.cardboard;

import android.app.Activity;

public class CardboardActivity extends Activity {
    private CardboardView cardboardView;

    public void setCardboardView(CardboardView view) {
        cardboardView = view;
    }

    public CardboardView getCardboardView() {
        return cardboardView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (cardboardView != null)
            cardboardView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cardboardView != null)
            cardboardView.onPause();
    }
}
