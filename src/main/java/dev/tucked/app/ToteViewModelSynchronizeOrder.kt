package dev.tucked.app

import java.util.Comparator

// Most recently updated totes first
private class ToteViewModelSynchronizeOrder : Comparator<Tote> {
    /**
     * Same order as ToteViewModelSaveOrder; change both together to keep them consistent.
     */
    override fun compare(a: Tote, b: Tote) = compareValues(b.updatedAt, a.updatedAt)
}
