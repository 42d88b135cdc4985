package strings;

public final class Texts {
    public static String join(String... parts) {
        return String.join("", parts);
    }
}
