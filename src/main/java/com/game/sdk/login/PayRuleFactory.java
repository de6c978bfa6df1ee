/*
 * Builds an immutable snapshot of pay-rule flags from a rule type and ten input booleans. Each
 * derived field is computed once in the constructor from the inputs and from fields assigned
 * before it, so the order of assignments there matters.
 */
package com.game.sdk.login;

public final class PayRuleFactory {

    public static PayRuleState create(int ruleType, boolean restricted, boolean checkFlag, boolean confirmFlag, boolean exitFlag, boolean limitTypeB, boolean limitTypeA, boolean restrictedModel, boolean antiAddiction, boolean playTimeLimit, boolean retentionFlag) {
        return new PayRuleState(ruleType, restricted, checkFlag, confirmFlag, exitFlag, limitTypeB, limitTypeA, restrictedModel, antiAddiction, playTimeLimit, retentionFlag);
    }

    /**
     * Returns true at the first true argument; with no arguments it returns false.
     */
    private static boolean anyTrue(boolean... values) {
        for (boolean value : values) {
            if (value) {
                return true;
            }
        }
        return false;
    }

    public static final class PayRuleState {
        public final boolean allowed;
        public final boolean allowedWithCheck;
        public final boolean allowedByAll;
        public final boolean checkRequired;
        public final boolean anyAllowed;
        public final boolean denied;
        public final boolean deniedWithTip;
        public final boolean exempt;
        public final boolean restrictedModel;
        public final boolean antiAddiction;
        public final boolean playTimeLimit;
        public final boolean limitTypeB;
        public final boolean soleRestriction;
        public final boolean deniedWithConfirm;
        public final boolean exitFlag;
        public final boolean anyBlocked;
        public final boolean finalBlock;

        private PayRuleState(int ruleType, boolean restricted, boolean checkFlag, boolean confirmFlag, boolean exitFlag, boolean limitTypeB, boolean limitTypeA, boolean restrictedModel, boolean antiAddiction, boolean playTimeLimit, boolean retentionFlag) {
            // Rule type 3 allows the state even when restricted; any other type is allowed only
            // when unrestricted. Example: ruleType 1 with restricted true gives allowed false and
            // denied true.
            this.allowed = ruleType == 3 || !restricted;
            this.allowedWithCheck = this.allowed && checkFlag;
            this.allowedByAll = this.allowedWithCheck && confirmFlag;
            this.checkRequired = this.allowedWithCheck;
            // allowedByAll is only true when allowedWithCheck is, so this always equals
            // allowedWithCheck.
            this.anyAllowed = PayRuleFactory.anyTrue(this.allowedByAll, this.allowedWithCheck);
            this.denied = !this.allowed;
            this.deniedWithTip = this.denied && limitTypeA && retentionFlag;
            // True only when ruleType is 3 and restricted is set, because for any other type
            // allowed requires restricted to be false.
            this.exempt = this.allowed && restricted;
            this.restrictedModel = restrictedModel;
            this.antiAddiction = antiAddiction;
            this.playTimeLimit = playTimeLimit;
            this.limitTypeB = limitTypeB;
            // Set when confirmFlag is on but the full allowance fails and none of the other
            // restriction causes holds.
            this.soleRestriction = confirmFlag && !this.allowedByAll && !this.exempt && !restrictedModel && !antiAddiction && !playTimeLimit && !limitTypeB;
            this.deniedWithConfirm = this.denied && checkFlag;
            this.exitFlag = exitFlag;
            this.anyBlocked = PayRuleFactory.anyTrue(this.exempt, restrictedModel, antiAddiction, playTimeLimit, limitTypeB, this.soleRestriction, this.deniedWithConfirm, exitFlag);
            // Requires allowed, limitTypeA and at least one cause in anyBlocked. Example: ruleType
            // 3, restricted true and limitTypeA true make exempt true, so anyBlocked and
            // finalBlock are both true.
            this.finalBlock = this.allowed && limitTypeA && this.anyBlocked;
        }
    }
}
