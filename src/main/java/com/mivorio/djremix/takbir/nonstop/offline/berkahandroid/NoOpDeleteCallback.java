/*
 * Ignores a FileDeleter result; the service passes it when deleting a merged cache file, so
 * nothing follows the deletion.
 */
package com.mivorio.djremix.takbir.nonstop.offline.berkahandroid;

final class NoOpDeleteCallback implements FileDeleter.DeleteCallback {
    final AudioCacheService service;
    final String path;

    NoOpDeleteCallback(AudioCacheService svc, String path) {
        this.service = svc;
        this.path = path;
    }

    @Override
    public final void onResult(boolean successful) {
    }
}
