/*
 * Static helpers used by data-binding layouts. They paint a colored letter-tile background, set an
 * image from a resource, a drawable or a URL, and bind a spinner's selected string both ways. The
 * tile color array and the default tint are read from resources on first use and kept in static
 * fields for all later calls.
 */
package com.syterex.assistant.ui;

import android.content.res.TypedArray;
import android.databinding.InverseBindingListener;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import com.syterex.assistant.R;
import com.syterex.assistant.application.GlideApp;

public class ViewBindings
{
	/**
	 * -1 marks the tint as not yet loaded from resources.
	 */
	private static int defaultColor = -1;
	private static TypedArray letterTileColors;

	/**
	 * The array is read from the first view's resources and reused for every later view.
	 */
	private static TypedArray getLetterTileColors(View view)
	{
		if (letterTileColors == null)
			letterTileColors = view.getResources().obtainTypedArray(R.array.letter_tile_colors);

		return letterTileColors;
	}

	public static String getSelectedValue(Spinner spinner)
	{
		return (String) spinner.getSelectedItem();
	}

	public static void setLetterTile(View view, String displayName)
	{
		TypedArray colors = getLetterTileColors(view);
		// The name's hash picks a stable color per name, and abs keeps the index non-negative: a
		// hash of -7 with 8 colors gives index 7. getColor falls back to the default tint when
		// that slot holds no color.
		int color = colors.getColor(Math.abs(displayName.hashCode()) % colors.length(), getDefaultTintColor(view));
		ShapeDrawable shape = new ShapeDrawable(new OvalShape());

		shape.getPaint().setStyle(Paint.Style.FILL);
		shape.getPaint().setAntiAlias(true);
		shape.getPaint().setColor(color);

		view.setBackground(shape);
	}

	public static void setImageFromResource(ImageView imageView, int drawable)
	{
		imageView.setImageResource(drawable);
	}

	public static void setImageFromDrawable(ImageView imageView, Drawable drawable)
	{
		imageView.setImageDrawable(drawable);
	}

	public static void setImageFromUrl(ImageView imageView, String avatarUrl)
	{
		Uri uri = null;

		if (!TextUtils.isEmpty(avatarUrl))
		{
			uri = Uri.parse(avatarUrl);

			// A string without a scheme returns early and leaves the current image in place.
			if (uri == null || uri.getScheme() == null)
				return;

			// Both http and https load through Glide with full disk caching and center crop. Other
			// schemes fall through to setImageURI.
			if (uri.getScheme().startsWith("http"))
			{
				GlideApp.with(imageView)
						.load(uri)
						.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
						.centerCrop()
						.into(imageView);

				return;
			}
		}

		// An empty string reaches here with a null uri, which clears the image view.
		imageView.setImageURI(uri);
	}

	public static void bindSpinner(Spinner spinner, String newSelectedValue, InverseBindingListener inverseBindingListener)
	{
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// Every selection, whether made by the user or by setSelection below, tells the
				// binding to read the value back.
				inverseBindingListener.onChange();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				// Do nothing.
			}
		});

		// A null value leaves the spinner's current selection unchanged.
		if (newSelectedValue != null)
		{
			@SuppressWarnings("unchecked")
			ArrayAdapter<String> adapter = (ArrayAdapter<String>) spinner.getAdapter();

			// The cast requires the spinner's adapter to be an ArrayAdapter of strings so the
			// value can be matched to its position.
			int position = adapter.getPosition(newSelectedValue);
			spinner.setSelection(position, true);
		}
	}

	private static int getDefaultTintColor(View view)
	{
		// The tint is fetched once, on the first call that finds the -1 marker.
		if (defaultColor == -1)
			defaultColor = view.getResources().getColor(R.color.quickcontact_default_photo_tint_color_dark, null);

		return defaultColor;
	}
}
