package io.dcloud.sharedperference;

public final class R {

    public static final class string {

        public static final int preferences_provider_authority = 2131361902;
        public static final int app_name = 2131361887;
    }
}
