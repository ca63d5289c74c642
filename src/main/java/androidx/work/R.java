package androidx.work;

public final class R {
    private R() {}

    public static final class bool {
        public static int workmanager_test_configuration = 2130968582;

        private bool() {}
    }
}
