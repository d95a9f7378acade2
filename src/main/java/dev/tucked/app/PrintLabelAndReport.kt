package dev.tucked.app

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun printLabelAndReport(
    busy: MutableState<Boolean>,
    context: Context,
    tote: Tote,
    vm: ToteViewModel,
) {
    busy.value = true
    // Any failure while printing is reported, pointing at sharing as the alternative.
    runCatching { printLabel(context = context, tote = tote) }.onFailure {
        vm.report("Couldn't print the label. Try sharing it instead.")
    }
    // Reached whether printing succeeded or failed, so busy is cleared after either outcome.
    busy.value = false
}
