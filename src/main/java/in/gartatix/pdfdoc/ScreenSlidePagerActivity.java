/*
 * Reads the CContentFile carried by the starting intent and lists its pages in a ListView that is
 * built in code, with no layout resource. The adapter asks the file for its page count. For each
 * row it shows, it fetches that page's bytes and decodes them into a bitmap, reusing an ImageView
 * the list hands back.
 */
package in.gartatix.pdfdoc;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import in.gartatix.play.MainActivity;
import in.gartatix.vidlist.CContentFile;

/* Shows the pages of a content file, one below the other */
public class ScreenSlidePagerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry the file under MainActivity.VIDEOFILEEXTRA. Without it contentFile
        // is null, and the first getCount call throws a NullPointerException.
        final CContentFile contentFile = (CContentFile) getIntent().getSerializableExtra(MainActivity.VIDEOFILEEXTRA);
        ListView lvPages = new ListView(this);
        lvPages.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return contentFile.getCountOfPDFPages();
            }

            @Override
            public Object getItem(int position) {
                // The position serves as both item and id, because rows carry no other data.
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView ivPage = convertView != null ? (ImageView) convertView
                        : new ImageView(ScreenSlidePagerActivity.this);
                ivPage.setAdjustViewBounds(true);
                // Pages are not cached: a page is fetched and decoded again each time its row is
                // bound.
                byte[] page = contentFile.getPDFPage(position);
                ivPage.setImageBitmap(BitmapFactory.decodeByteArray(page, 0, page.length));
                return ivPage;
            }
        });
        setContentView(lvPages);
    }
}
