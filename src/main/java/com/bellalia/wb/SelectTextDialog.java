package com.bellalia.wb;

import com.bellalia.wb.shapes.ShapeText;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Asks for the text of a text shape: a new one placed where the board was touched, or an existing
 * one to change.
 */
public class SelectTextDialog extends AlertDialog {
	/** Height of a new text box, and width per character. */
	static final int TEXT_HEIGHT = 60;
	static final int CHAR_WIDTH = 30;

	private final EditText editText;
	private ShapeText shapeText;
	private float x;
	private float y;
	private WBManagerBase wbManager;
	private WBLayerView layerView;

	public SelectTextDialog(Context context) {
		super(context);
		editText = new EditText(context);
		setView(editText);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onText(editText.getText().toString());
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	/** A new text shape goes at (x, y) of the layer view, as the layer view's shape in the making. */
	public void setEvent(float x, float y, WBManagerBase wbManager, WBLayerView layerView) {
		this.x = x;
		this.y = y;
		this.wbManager = wbManager;
		this.layerView = layerView;
	}

	public void setShapeText(ShapeText shapeText) {
		this.shapeText = shapeText;
		editText.setText(shapeText.getText());
	}

	void onText(String text) {
		if (text.trim().isEmpty()) {
			return;
		}
		if (shapeText != null) {
			shapeText.setText(text);
			shapeText.resetDrawDone();
			return;
		}
		SerializablePathAndroid path = new SerializablePathAndroid();
		path.newShape("TEXT", wbManager.getCurrentPaint());
		path.setOwner(wbManager.ownerID);
		path.setSerialNum();
		((ShapeText) path.getShape()).setText(text);
		path.moveTo(x, y);
		path.lineTo(x, y);
		path.lineTo(x + CHAR_WIDTH * text.length(), y + TEXT_HEIGHT);
		layerView.path = path;
		layerView.invalidate();
	}
}
