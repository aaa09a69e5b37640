/*
 * Declares an empty final class with no fields or methods.
 */
package com.evsatro.cloudikefiles.core.download;

public final class DownloadStub {
}
