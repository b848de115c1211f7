// Stand-in for Mekanism: logistical transporter tiers (speed and items pulled per operation).
package mekanism.common.tier;

public enum TransporterTier {
    BASIC(5, 1), ADVANCED(10, 16), ELITE(20, 32), ULTIMATE(50, 64);

    private final int speed;
    private final int pullAmount;

    TransporterTier(int speed, int pullAmount) {
        this.speed = speed;
        this.pullAmount = pullAmount;
    }

    public int getSpeed() {
        return speed;
    }

    public int getPullAmount() {
        return pullAmount;
    }
}
