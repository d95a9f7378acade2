/*
 * Deletes a storage location through the API, then refreshes the cached locations from a new API
 * list.
 */
package dev.tucked.app

private class ToteViewModelDeleteLocation(private val viewModel: ToteViewModel, private val location: StorageLocation) {
    suspend operator fun invoke() {
        viewModel.api.deleteLocation(location)
        viewModel.cacheLocations(viewModel.api.locations())
    }
}
