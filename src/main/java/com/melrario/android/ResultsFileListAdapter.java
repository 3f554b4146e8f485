/*
 * Feeds a list view with one row per result file. Each row shows the item's filename in a cached
 * semibold font. Tapping the name asks the view manager for the media type of the path, then plays
 * audio through the app's utils or passes other files to launchIntentForFile. Rows are read from
 * the values field, which setValues can swap, rather than from the list given to ArrayAdapter.
 */
package com.melrario.android;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melrario.lightning.MelraRioSDK;

import java.util.ArrayList;

public class ResultsFileListAdapter extends ArrayAdapter<ResultsFileListItem>
{
    private final MainActivity mainActivity;
    private ArrayList<ResultsFileListItem> values;

    Typeface nameTF;

    public ResultsFileListAdapter(MainActivity mainActivity_, ArrayList<ResultsFileListItem> values ) {
        // The resource id is -1 because getView inflates its own layout and never relies on the
        // superclass's view creation.
        super(mainActivity_, -1, values);
        mainActivity = mainActivity_;
        this.values = values;
        nameTF = FontCache.get( "fonts/OpenSans-Semibold.ttf", mainActivity );
    }

    /**
     * Swaps the list that getCount and getView read. The superclass still holds the constructor's
     * list, and no change notification is sent from here.
     */
    public void setValues(ArrayList<ResultsFileListItem> values_) {
        values = values_;
    }

    @Override
    public int getCount() {
        return values.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, and convertView is not reused.
        View rowView = inflater.inflate(R.layout.results_file_list_item, parent, false);

        final ResultsFileListItem filesListItem = values.get(position);

        TextView textView = (TextView) rowView.findViewById(R.id.result_file_list_name);
        textView.setText( filesListItem.filename );
        textView.setTypeface(nameTF);

        textView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                MelraRioSDK.MEDIA_TYPE type = mainActivity.viewManager.getMediaTypeFromFileExtension(filesListItem.path);
                                                // Media types other than AUDIO and FILES fall
                                                // through with no action.
                                                if (MelraRioSDK.MEDIA_TYPE.AUDIO == type) {
                                                    mainActivity.utils.showUserAudio(filesListItem.path);
                                                } else if (MelraRioSDK.MEDIA_TYPE.FILES == type) {
                                                    mainActivity.utils.launchIntentForFile(filesListItem.path);
                                                }
                                            } catch( Exception e ) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
        );

        return rowView;
    }

}
