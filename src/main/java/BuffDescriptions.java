/**
 * Defines buff category, kind and effect-type codes, and turns an effect type plus its value into
 * a display label through the static describeEffect, which needs no instance.
 */
public final class BuffDescriptions {

    GameWorld game;

    String label;

    byte   kind, tier, mode, category, rank, slot, level, flags;

    short  minValue, maxValue, range, power, bonus, cost;

    /**
     * Category codes; 0 means no category.
     */
    public static final byte CAT_NONE           = 0,
                             CAT_ACTIVE         = 1,
                             CAT_PASSIVE        = 2;

    public static final byte KIND_PRECISE_HIT   = 0,
                             KIND_GOD_HIT       = 1,
                             KIND_CRIT          = 2,
                             KIND_DODGE         = 3,
                             KIND_ABSORB        = 4,
                             KIND_ABSORB_IMMORTAL = 5;

    /**
     * Effect-type codes accepted by describeEffect. They start at 1, so 0 falls through to the
     * empty result, as does any other unknown code.
     */
    public static final byte TYPE_ESSENCE_MAX = 1,
                             TYPE_SPIRIT_MAX = 2,
                             TYPE_CRIT          = 3,
                             TYPE_DODGE         = 4,
                             TYPE_NORMAL_ABSORB = 5,
                             TYPE_IMMORTAL_ABSORB = 6,
                             TYPE_EXTRA_NORMAL  = 7,
                             TYPE_EXTRA_IMMORTAL = 8,
                             TYPE_EXTRA_ANGER   = 9,
                             TYPE_EXTRA_COMBO   = 10,
                             TYPE_EXTRA_STATE   = 11,
                             TYPE_EXTRA_ESCAPE  = 12;

    public BuffDescriptions(GameWorld game) {
        this.game = game;
    }

    /**
     * Each known type gives a fixed text prefix with value appended. Types 3 to 8 put a percent
     * sign after the value, so TYPE_CRIT with 15 ends in "+15%". Types 5 and 6 add no plus sign
     * before the number.
     */
    public static String describeEffect(int type, int value) {
        switch (type) {
         case TYPE_ESSENCE_MAX:
            return "\u7cbe\u4e0a\u9650+" + value;
         case TYPE_SPIRIT_MAX:
            return "\u795e\u4e0a\u9650+" + value;
         case TYPE_CRIT:
            return "\u7206\u51fb+" + value + "%";
         case TYPE_DODGE:
            return "\u8eb2\u907f+" + value + "%";
         case TYPE_NORMAL_ABSORB:
            return "\u666e\u901a\u4f24\u5bb3\u5438\u6536" + value + "%";
         case TYPE_IMMORTAL_ABSORB:
            return "\u4ed9\u672f\u4f24\u5bb3\u5438\u6536" + value + "%";
         case TYPE_EXTRA_NORMAL:
            return "\u666e\u901a\u4f24\u5bb3+" + value + "%";
         case TYPE_EXTRA_IMMORTAL:
            return "\u4ed9\u672f\u4f24\u5bb3+" + value + "%";
         // Types 9 to 12 ignore value and return fixed text.
         case TYPE_EXTRA_ANGER:
            return "\u52a0\u5feb\u6012\u79ef\u6512\u901f\u5ea6";
         case TYPE_EXTRA_COMBO:
            return "30%\u51e0\u7387\u8fde\u51fb";
         case TYPE_EXTRA_STATE:
            return "\u4e0d\u826f\u72b6\u6001\u514d\u75ab";
         case TYPE_EXTRA_ESCAPE:
            return "\u9003\u8dd1100%\u6210\u529f";
        }

        // Unknown types, including 0, give an empty string rather than null, so the result can be
        // concatenated without a check.
        return "";
    }
}
