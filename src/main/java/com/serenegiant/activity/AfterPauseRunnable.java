package com.serenegiant.activity;

/**
 * Re-enables pauseButton after the 1000 ms lockout that starts when recording pauses.
 */
class AfterPauseRunnable implements Runnable {
    final ControlButtonListener listener;

    AfterPauseRunnable(ControlButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.fragment.pauseButton.setEnabled(true);
    }
}
