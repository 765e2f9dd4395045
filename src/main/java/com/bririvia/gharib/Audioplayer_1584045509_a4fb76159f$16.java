/*
 * Load callback bound to one owner and one audio item: a successful load hands the result, with
 * both, to the owner's static playResolvedTrack, while errors can only record the failed filename
 * on the owner.
 */
package com.bririvia.gharib;

final class Audioplayer_1584045509_a4fb76159f$16 implements AudioLoader.LoadCallback
{
    final Audioplayer_1584045509_a4fb76159f owner;
    final AudioItem audioItem;

    Audioplayer_1584045509_a4fb76159f$16( final Audioplayer_1584045509_a4fb76159f owner, final AudioItem audioItem ) 
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded( LoadResult result )
    {
        Audioplayer_1584045509_a4fb76159f.playResolvedTrack( this.owner, this.audioItem, result );
    }

    @Override
    public final void onError( final String filename, final int error )
    {
        // Only network and location errors are remembered; any other error code is ignored.
        if( error == AudioLoader.ERROR_NO_NETWORK || error == AudioLoader.ERROR_NO_LOCATION )
        {
            this.owner.lastFailedFilename = filename;
        }
    }
}
