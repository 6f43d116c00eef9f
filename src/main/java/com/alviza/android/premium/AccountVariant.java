/*
 * Defines the premium and free checks and the variants that answer them. Variant1 follows the
 * stored subscription. Variants 2 to 4 always report premium but keep Variant1's free check, and
 * Variant5China reports true for both.
 */
package com.alviza.android.premium;

import com.alviza.android.Settings;

abstract class AccountVariant {

    public abstract boolean isPremium();

    public abstract boolean isFree();

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * These are inner classes, so each needs an enclosing AccountVariant and is created from
     * within a subclass such as Account.
     */
    class Variant1 extends AccountVariant {

        @Override
        public boolean isPremium() {
            return Settings.hasSubscription();
        }

        @Override
        public boolean isFree() {
            return !Settings.hasSubscription();
        }
    }

    class Variant2 extends Variant1 {

        @Override
        public boolean isPremium() {
            return true;
        }
    }

    class Variant3 extends Variant1 {

        @Override
        public boolean isPremium() {
            return true;
        }
    }

    class Variant4 extends Variant1 {

        @Override
        public boolean isPremium() {
            return true;
        }
    }

    class Variant5China extends AccountVariant {

        @Override
        public boolean isPremium() {
            return true;
        }

        @Override
        public boolean isFree() {
            return true;
        }
    }
}
