package com.serenegiant.activity;

/**
 * Re-enables pauseButton after the 1200 ms lockout that starts when recording resumes.
 */
class AfterResumeRunnable implements Runnable {
    final ControlButtonListener listener;

    AfterResumeRunnable(ControlButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.fragment.pauseButton.setEnabled(true);
    }
}
