/*
 * Exposes the build flavor chosen once by the platform implementation when the class loads;
 * DEFAULT reports the version of that chosen instance rather than a value of its own.
 */
package app.version;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import app.platform.Platform;

public abstract class Flavor {
    public static final DEFAULT DEFAULT = new DEFAULT(null);

    private static final Flavor instance = Platform.IMPLEMENTATION.defaultFlavor();

    public static final Flavor getInstance() {
        return instance;
    }

    public abstract int getVersion();

    public static final class DEFAULT extends Flavor implements Serializable {
        private DEFAULT() {
            super();
        }

        @Override
        public int getVersion() {
            return Flavor.getInstance().getVersion();
        }

        /**
         * The marker argument is unused; this only delegates to the private constructor.
         */
        public DEFAULT(DefaultConstructorMarker marker) {
            this();
        }
    }
}
