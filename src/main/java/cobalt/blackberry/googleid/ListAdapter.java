/*
 * Turns three parallel arrays (icon resource ids, titles and detail texts) into list rows built
 * from the mylist layout, one row per position. Only itemName is passed to the superclass, so its
 * length sets the row count; imgId and itemText must be at least that long.
 */
package cobalt.blackberry.googleid;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ListAdapter extends ArrayAdapter<String> {
	private final Activity context;
	private final Integer[] imgId;
	private final String[] itemName;
	private final String[] itemText;

	public ListAdapter(Activity context, Integer[] imgId,
			String[] itemName, String[] itemText) {
		super(context, R.layout.mylist, itemName);
		this.context = context;
		this.imgId = imgId;
		this.itemName = itemName;
		this.itemText = itemText;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// A new row is inflated on every call, and the recycled view argument is ignored.
		View rowView = context.getLayoutInflater().inflate(R.layout.mylist,
				null, true);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
		TextView txtTitle = (TextView) rowView.findViewById(R.id.itemName);
		TextView extraTxt = (TextView) rowView.findViewById(R.id.itemText);

		imageView.setImageResource(imgId[position]);
		txtTitle.setText(itemName[position]);

		extraTxt.setText(itemText[position]);
		return rowView;

	}
}
