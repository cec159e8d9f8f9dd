package com.mivorio.dev842139.app1074727;

import android.os.AsyncTask;

// A background read of a track's details; the screens keep the running one so that they can cancel it
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
