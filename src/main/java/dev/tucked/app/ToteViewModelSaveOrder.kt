package dev.tucked.app

import java.util.Comparator

// Most recently updated totes first
private class ToteViewModelSaveOrder : Comparator<Tote> {
    /**
     * b comes before a, so a later updatedAt sorts first; equal times tie.
     */
    override fun compare(a: Tote, b: Tote) = compareValues(b.updatedAt, a.updatedAt)
}
