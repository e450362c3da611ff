/*
 * Immutable description of an alert dialog: title, message, cancelable flag, and a label plus
 * click action for each of the positive, negative and neutral buttons. Instances come only from
 * the nested Builder, whose values the private constructor copies field by field. BaseActivity
 * reads the getters to build and show an AlertDialog, treating a null text as leave this part out.
 */
package com.solrenex.lib.base;

/**
 * Configurable Dialog
 */

public class DialogDescriptor {

    /**
     * False unless the builder sets it, because the builder's boolean starts as false.
     */
    private boolean cancelable;
    private String title;
    private String message;
    private String positiveButtonText;
    /**
     * When null, BaseActivity puts a default dismiss button in this slot instead of leaving the
     * negative button out.
     */
    private String negativeButtonText;
    /**
     * Never null: the builder starts each click runnable as a no-op and ignores null replacements,
     * so getters for all three runnables can be run without a check.
     */
    private Runnable positveButtonClickRunnable;
    private Runnable negativeButtonClickRunnable;
    private String neutralButtonText;
    private Runnable neutralButtonClickRunnable;

    /**
     * Private, so build is the only way to get an instance; builder calls made after build do not
     * change the descriptor already built.
     */
    private DialogDescriptor(Builder builder) {
        cancelable = builder.cancelable;
        title = builder.title;
        message = builder.message;
        positiveButtonText = builder.positiveButtonText;
        negativeButtonText = builder.negativeButtonText;
        neutralButtonText = builder.neutralButtonText;
        positveButtonClickRunnable = builder.positveButtonClickRunnable;
        negativeButtonClickRunnable = builder.negativeButtonClickRunnable;
        neutralButtonClickRunnable = builder.neutralButtonClickRunnable;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public String getMessage() {
        return message;
    }

    public Runnable getNegativeButtonClickRunnable() {
        return negativeButtonClickRunnable;
    }

    public String getNegativeButtonText() {
        return negativeButtonText;
    }

    public Runnable getNeutralButtonClickRunnable() {
        return neutralButtonClickRunnable;
    }

    public String getNeutralButtonText() {
        return neutralButtonText;
    }

    public String getPositiveButtonText() {
        return positiveButtonText;
    }

    public Runnable getPositveButtonClickRunnable() {
        return positveButtonClickRunnable;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        // Lists all nine fields; null texts print as the word null.
        final StringBuilder sb = new StringBuilder("DialogDescriptor{");
        sb.append("title='").append(title).append('\'');
        sb.append(", cancelable=").append(cancelable);
        sb.append(", message='").append(message).append('\'');
        sb.append(", negativeButtonClickRunnable=").append(negativeButtonClickRunnable);
        sb.append(", negativeButtonText='").append(negativeButtonText).append('\'');
        sb.append(", neutralButtonClickRunnable=").append(neutralButtonClickRunnable);
        sb.append(", neutralButtonText='").append(neutralButtonText).append('\'');
        sb.append(", positiveButtonText='").append(positiveButtonText).append('\'');
        sb.append(", positveButtonClickRunnable=").append(positveButtonClickRunnable);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Each with-call stores one value and returns this, so calls chain, and repeating a call keeps
     * the last value.
     */
    public static final class Builder {
        private boolean cancelable;
        private String title;
        private String message;
        private String positiveButtonText;
        private String negativeButtonText;
        private String neutralButtonText;

        /**
         * No-op defaults let BaseActivity's button listeners call run directly even when the
         * caller never supplied an action.
         */
        private Runnable positveButtonClickRunnable = () -> {
        };
        private Runnable negativeButtonClickRunnable = () -> {
        };
        private Runnable neutralButtonClickRunnable = () -> {
        };

        public Builder withCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder withPositiveButtonText(String positiveButtonText) {
            this.positiveButtonText = positiveButtonText;
            return this;
        }

        public Builder withNegativeButtonText(String negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
            return this;
        }

        public Builder withNeutralButtonText(String neutralButtonText) {
            this.neutralButtonText = neutralButtonText;
            return this;
        }

        public Builder withPositveButtonClickRunnable(Runnable positveButtonClickRunnable) {
            // A null argument keeps the previous runnable; for example BaseActivity passes a null
            // buttonClickHandler, and the positive button then runs the no-op default.
            if (positveButtonClickRunnable != null)
                this.positveButtonClickRunnable = positveButtonClickRunnable;
            return this;
        }

        public Builder withNegativeButtonClickRunnable(Runnable negativeButtonClickRunnable) {
            if (negativeButtonClickRunnable != null)
                this.negativeButtonClickRunnable = negativeButtonClickRunnable;
            return this;
        }

        public Builder withNeutralButtonClickRunnable(Runnable neutralButtonClickRunnable) {
            if (neutralButtonClickRunnable != null)
                this.neutralButtonClickRunnable = neutralButtonClickRunnable;
            return this;
        }

        public DialogDescriptor build() {
            // Each call makes a new descriptor from the builder's current values, so one builder
            // can produce several descriptors.
            return new DialogDescriptor(this);
        }
    }
}
