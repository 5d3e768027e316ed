// Stand-in for the emojicon library's Emojicon (github.ankushsachdeva.emojicon, not served):
// one emoji character as the popup's grid offers it.
package github.ankushsachdeva.emojicon.emoji;

public class Emojicon {
    /** The few emoji the popup offers. */
    public static final Emojicon[] PEOPLE = {
            new Emojicon("\uD83D\uDE00"), new Emojicon("\uD83D\uDE02"), new Emojicon("\uD83D\uDE09"),
            new Emojicon("\uD83D\uDE0D"), new Emojicon("\uD83D\uDE0E"), new Emojicon("\uD83D\uDE22"),
            new Emojicon("\uD83D\uDE21"), new Emojicon("\uD83D\uDC4D"), new Emojicon("\uD83D\uDC4B"),
            new Emojicon("\uD83D\uDE4F"), new Emojicon("\u2764\uFE0F"), new Emojicon("\uD83C\uDF89")};

    private final String emoji;

    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }
}
