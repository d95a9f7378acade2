/*
 * Shows a QR status pill whose text depends on whether the tote already has a label.
 */
package dev.tucked.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.QrCode
import androidx.compose.runtime.Composable

/**
 * Any non-null labelValue counts as linked, even a blank one.
 */
@Composable
        internal fun ToteEditorQrPill(seed: Tote) = StatPill(
            Icons.Rounded.QrCode,
            if (seed.labelValue != null) "Existing label linked" else "QR label ready",
        )
