/*
 * Saves a location through the API, refreshes cached locations, then fetches the tote list, stores
 * it locally, and returns it paired with the saved location.
 */
package dev.tucked.app

private class ToteViewModelSaveLocation(private val viewModel: ToteViewModel, private val location: StorageLocation) {
    suspend operator fun invoke(): Pair<StorageLocation, List<Tote>> {
        val saved = viewModel.api.saveLocation(location)
        viewModel.cacheLocations(viewModel.api.locations())
        val totes = viewModel.api.list()
        viewModel.store.save(totes)
        return saved to totes
    }
}
