// Stand-in for Mekanism API: an amount (mB) of a chemical.
package mekanism.api.chemical;

import javax.annotation.Nullable;

public final class ChemicalStack {
    public static final ChemicalStack EMPTY = new ChemicalStack(null, 0);

    private final @Nullable Chemical chemical;
    private final long amount;

    public ChemicalStack(@Nullable Chemical chemical, long amount) {
        this.chemical = chemical;
        this.amount = amount;
    }

    /**
     * EMPTY gives null here; Mekanism returns its empty chemical instead.
     */
    public @Nullable Chemical getChemical() {
        return chemical;
    }

    public long getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public boolean isEmpty() {
        return chemical == null || amount <= 0;
    }
}
