/*
 * An immutable pair that HtmlLoader.run builds once the fetch ends, whether it succeeded or not.
 */
package com.mp3.lagu.lawas.malaysia;

/**
 * Outcome of an HtmlLoader: its result code and the metadata found, null when none.
 */
final class DownloadResult
{
    final int code;
    final TrackMetadata metadata;

    DownloadResult(final int thecode,
                   final TrackMetadata themetadata)
    {
        code = thecode;
        metadata = themetadata;
    }
}
