public final class SpriteDef {

    String name; // 名称
    String description; // 描述
    byte damageKind; // 伤害类型
    byte useType; // 使用类型
    byte targetType; // 目标类型
    byte playback; // 表现方式
    byte animId; // 特效编号
    byte statusType; // 状态类型
    byte statusChance; // 状态几率
    byte aiWeight; // 是否不可穿透
    short statusPower; // 状态强度
    byte statusTurns; // 状态回合数
    byte[] hitTicks; // 命中帧
    int[] hitPowers; // 每击威力
    byte cureType; // 解除状态类型
    int rageCost; // 逐帧时间
    short manaCost; // 法力消耗
    byte energyCost; // 优先级

    /**
     * The constructor ignores its argument and sets nothing, so every field starts at zero or
     * null.
     */
    public SpriteDef(GameMain gameRoot) {
    }
}
