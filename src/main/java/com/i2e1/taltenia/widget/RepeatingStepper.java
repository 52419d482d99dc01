/*
 * Drives a numeric value from a pair of views. A tap on either view moves the value by one step. A
 * long press starts a loop that keeps stepping every repeatDelay ms until the touch ends. The
 * Builder gathers the views, bounds, step, delay, wrap flag and listener, and the constructor
 * wires both buttons and reports the starting value. The increasing and decreasing flags, set by a
 * long press and cleared on touch up or cancel, alone keep the loop running.
 */
package com.i2e1.taltenia.widget;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Steps a value up or down with two buttons; holding a button keeps stepping
 * every repeatDelay ms until the finger is lifted. A bound of -1 means unbounded.
 */
public class RepeatingStepper {
    /**
     * new Handler() binds to the looper of the thread that builds the stepper, so the repeat
     * runnable runs on that thread, which must have a looper.
     */
    final Handler handler = new Handler();
    private long minValue = -1;
    private long maxValue = -1;
    private long currentValue = 0L;
    private long step = 1L;
    private int repeatDelay = 50;
    private boolean wrap = false;

    private boolean increasing = false;
    private boolean decreasing = false;
    private View incrementView;
    private View decrementView;
    private StepListener listener;

    public interface StepListener {
        void onIncrement(View incrementView, long currentValue);

        void onDecrement(View decrementView, long currentValue);
    }

    private Runnable repeatRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run steps once and reposts itself; once the touch listener clears the flag, the
            // next run does nothing and the loop ends.
            if (increasing) {
                increment();
                handler.postDelayed(this, repeatDelay);
            } else if (decreasing) {
                decrement();
                handler.postDelayed(this, repeatDelay);
            }
        }
    };

    private void decrement() {
        long newValue = currentValue;

        // With a minimum set, a step below it is refused unless wrap is on, which jumps to
        // maxValue, or to 0 with no maximum. Example: min 0, max 10, step 3, value 2: 2-3 is below
        // 0, so the value stays 2, or becomes 10 with wrap.
        if (minValue != -1) {
            if (newValue - step >= minValue) {
                newValue -= step;
            } else if (wrap) {
                newValue = maxValue != -1 ? maxValue : 0L;
            }
        } else {
            // Without a minimum the value simply goes down, into negative numbers as well.
            newValue -= step;
        }

        // The new value is stored only when a listener exists, so without one the stepper's value
        // never changes.
        if (listener != null) {
            currentValue = newValue;
            listener.onDecrement(decrementView, currentValue);
        }
    }

    private void increment() {
        long newValue = currentValue;

        if (maxValue != -1) {
            if (newValue + step <= maxValue) {
                newValue += step;
            } else if (wrap) {
                // This mirrors decrement: past the maximum, wrap jumps to minValue, or 0 with no
                // minimum. With max 10, step 3 and value 9, the value stays 9 or wraps to the
                // minimum.
                newValue = minValue != -1 ? minValue : 0L;
            }
        } else {
            newValue += step;
        }

        if (listener != null) {
            currentValue = newValue;
            listener.onIncrement(incrementView, currentValue);
        }
    }

    private void bindDecrementButton() {
        decrementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decrement();
            }
        });

        decrementView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                decreasing = true;
                // The first repeated step runs repeatDelay ms after the long press fires.
                handler.postDelayed(repeatRunnable, repeatDelay);
                return false;
            }
        });

        decrementView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if ((motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && decreasing) {
                    decreasing = false;
                }
                // This listener only watches for release and returns false, so the view still gets
                // every touch event for its own click and long-click handling.
                return false;
            }
        });
    }

    private void bindIncrementButton() {
        incrementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                increment();
            }
        });

        incrementView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                increasing = true;
                handler.postDelayed(repeatRunnable, repeatDelay);
                return false;
            }
        });

        incrementView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if ((motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) && increasing) {
                    increasing = false;
                }
                return false;
            }
        });
    }

    private RepeatingStepper(Builder builder) {
        this.incrementView = builder.incrementView;
        this.decrementView = builder.decrementView;
        this.minValue = builder.minValue;
        this.maxValue = builder.maxValue;
        this.currentValue = builder.startValue;
        this.step = builder.step;
        this.repeatDelay = builder.repeatDelay;
        this.wrap = builder.wrap;
        this.listener = builder.listener;

        bindDecrementButton();
        bindIncrementButton();

        // Report the initial value to both buttons
        if(this.listener != null) {
            listener.onIncrement(incrementView, currentValue);
            listener.onDecrement(decrementView, currentValue);
        }
    }

    /**
     * The defaults match the stepper's own: no bounds (-1), start at 0, step 1, a 50 ms repeat and
     * no wrap. Both views must be set before build, because the constructor attaches listeners to
     * them.
     */
    public static final class Builder {
        private View decrementView;
        private View incrementView;
        private long minValue = -1;
        private long maxValue = -1;
        private long startValue = 0L;
        private long step = 1L;
        private int repeatDelay = 50;
        private boolean wrap = false;
        private StepListener listener;

        public Builder setRepeatDelay(int delay){
            this.repeatDelay = delay;
            return this;
        }

        public Builder setStep(long step){
            this.step = step;
            return this;
        }

        public Builder setDecrementView(View decrementView) {
            this.decrementView = decrementView;
            return this;
        }

        public Builder setIncrementView(View incrementView) {
            this.incrementView = incrementView;
            return this;
        }

        public Builder setWrap(boolean wrap) {
            this.wrap = wrap;
            return this;
        }

        public Builder setListener(StepListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setMaxValue(long maxValue) {
            this.maxValue = maxValue;
            return this;
        }

        public Builder setMinValue(long minValue) {
            this.minValue = minValue;
            return this;
        }

        public RepeatingStepper build() {
            return new RepeatingStepper(this);
        }
    }
}
