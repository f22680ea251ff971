/*
 * Snapshot of earbud and case battery levels, charging flags, lid state and in-ear detection for
 * both buds.
 */
package com.syterex.assistant.model;

public class BatteryReportedEvent {
    public int leftBattery;
    public int rightBattery;
    public int caseBattery;
    public int realCaseBattery;
    public boolean leftCharging;
    public boolean rightCharging;
    public boolean caseCharging;
    public boolean caseOpen;
    public boolean leftInEar;
    public boolean rightInEar;

    /**
     * All-zero placeholder; its isValid is false because neither bud level is above zero.
     */
    public static BatteryReportedEvent EMPTY = new BatteryReportedEvent(0,0,0,0,false, false, false, false, false, false);

    public BatteryReportedEvent(
            int leftBattery,
            int rightBattery,
            int caseBattery,
            int realCaseBattery,
            boolean leftCharging,
            boolean rightCharging,
            boolean caseCharging,
            boolean caseOpen,
            boolean leftInEar,
            boolean rightInEar) {
        this.leftBattery = leftBattery;
        this.rightBattery = rightBattery;
        this.caseBattery = caseBattery;
        this.realCaseBattery = realCaseBattery;
        this.leftCharging = leftCharging;
        this.rightCharging = rightCharging;
        this.caseCharging = caseCharging;
        this.caseOpen = caseOpen;
        this.leftInEar = leftInEar;
        this.rightInEar = rightInEar;
    }

    /**
     * Valid when at least one bud reports a positive level, and the case levels play no part. So
     * left 0, right 80, case 0 is valid, while left 0, right 0, case 90 is not.
     */
    public boolean isValid() { return leftBattery > 0 || rightBattery > 0; }
}
