/**
 * The strings that text ids index, and the player's options.
 */
final class Input {
    static final String[] texts = {
        "Choose",
        "Sound: ",
        "On",
        "Off",
        "Message",
        "Up and down move, fire or Choose picks, and the right soft key ends the game.",
        "Back"
    };
    // one bit an option; option 0 is sound, on at start
    static int options = 1;

    static boolean isOptionSet(int option) {
        // Shift binds before &, so this tests bit number option; option 0 is mask 1.
        return (options & 1 << option) != 0;
    }
}
