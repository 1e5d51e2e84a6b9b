/*
 * Edits one sketch, received as the "sketch" parcelable extra, on two stacked views: a drawing
 * layer and a text layer. A CursorLoader fetches the text records whose sketchId matches the
 * sketch and hands them to texterView. mHandler receives messages from the DistoBluetoothService
 * singleton: it updates the Bluetooth button and adds each incoming measurement to texterView.
 * Popups started from the toolbar open the drawing tools or create text and camera photos. Sharing
 * renders both layers into one bitmap. The sketch must be read in onCreate before the views get it
 * and before the loader starts, because the loader's query uses its _id.
 */
package de.brirazo.stabila.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.bluetooth.BluetoothAdapter;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import de.brirazo.stabila.android.bluetooth.BleDeviceActivity;
import de.brirazo.stabila.android.bluetooth.DistoBluetoothService;
import de.brirazo.stabila.android.bluetooth.DistoMeasurement;
import de.brirazo.stabila.android.classes.JQuery;
import de.brirazo.stabila.android.classes.SketchFunctions;
import de.brirazo.stabila.android.database.Sketch;
import de.brirazo.stabila.android.database.Text;
import de.brirazo.stabila.android.undo.UndoAction;
import de.brirazo.stabila.android.undo.UndoManager;
import de.brirazo.stabila.android.undo.actions.UndoActionCreateText;
import de.brirazo.stabila.android.undo.actions.UndoActionDraw;
import de.brirazo.stabila.android.views.DrawingView;
import de.brirazo.stabila.android.views.TexterView;
import de.brirazo.stabila.android.views.ToolPopup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MainActivity extends Activity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>{

	/**
	 * Its _id names the camera file and filters the text query, and a non-null bmpUrl means a
	 * background picture should be loaded.
	 */
	private Sketch sketch;
	private TexterView texterView;
	private DrawingView drawingView;

	private JQuery aq;
	private ToolPopup toolPopup;
	/**
	 * Set when a connect is started from the device picker and cleared by message 4 or 10; only
	 * message 10 reads it, to decide whether to reopen the picker.
	 */
	private boolean isConnecting;
	private boolean firstTry = true;
    /**
     * Keeps camera results apart from request codes 2 (device picker) and 3 (enable Bluetooth) in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_CAMERA = 1337;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, otherwise Android throws; this
		// one provides the spinner shown while connecting.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.activity_main);
		setProgressBarIndeterminateVisibility(false);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);

		aq = new JQuery(this);
		
		aq.id(R.id.btnBluetooth).clicked(this);
		aq.id(R.id.btnTextPhoto).clicked(this);
		aq.id(R.id.btnTool).clicked(this);
		aq.id(R.id.btnUndo).clicked(this);

		// The launching intent must carry extras, because getExtras() returns null otherwise and
		// this line throws.
		sketch = getIntent().getExtras().getParcelable("sketch");

		drawingView = (DrawingView) aq.id(R.id.drawingView).getView();
		texterView = (TexterView) aq.id(R.id.texterView).getView();
		// Both views hold the same sketch object.
		texterView.setSketch(sketch);
		drawingView.setSketch(sketch);
		
		// Returns false so the touch still reaches texterView's own handling; a press only closes
		// any open popup and drops the reference.
		texterView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					if(toolPopup != null){
						toolPopup.dismiss();
						toolPopup = null;
					}
				}
				
				return false;
			}
		});
		
		// Registers mHandler as the target for service messages and then reconnects; onResume
		// repeats the last two steps each time the activity returns.
		DistoBluetoothService.getInstance().setupInitial(this.getApplicationContext());
		DistoBluetoothService.getInstance().setup(mHandler);
		DistoBluetoothService.getInstance().connectToConnectedDevices();
		
		// Loader id 0; onCreateLoader reads sketch._id, so this call must follow the assignment of
		// sketch.
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// Posts the background load 300 ms later on the main thread instead of running it inside
		// onStart.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(sketch.bmpUrl != null)
					SketchFunctions.loadPicture(
							MainActivity.this, Uri.parse(sketch.bmpUrl), drawingView, sketch);
			}
		}, 300);
	}

	@Override 
	public synchronized void onResume() {
		super.onResume();
		DistoBluetoothService.getInstance().setup(mHandler);
		DistoBluetoothService.getInstance().connectToConnectedDevices();
		DistoBluetoothService.getInstance().setForceStopped(false);
		checkBluetoothState();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
			// The path must equal the one createPhoto gave the camera; the file is compressed in
			// place and inserted, then loaded only if insertPicture left a bmpUrl.
			int sketchId = sketch._id;
			 
			String path = Environment.getExternalStorageDirectory()
			                  + File.separator + "Stabila" 
			                  + File.separator + sketchId + "_background.jpg";
			File f = new File(path);
			
			SketchFunctions.compressPicture(f);
			
			SketchFunctions.insertPicture(this, sketch, Uri.fromFile(f));
			
			if(sketch.bmpUrl != null)
				SketchFunctions.loadPicture(this, Uri.parse(sketch.bmpUrl), drawingView, sketch);
			
		}else if(requestCode == 2 && resultCode == Activity.RESULT_OK) {
			// Code 2 is the device picker's result; the spinner stays on until mHandler gets
			// message 4 or 10.
			isConnecting = true;
			setProgressBarIndeterminateVisibility(true);
			DistoBluetoothService.getInstance().connect(data.getStringExtra(BleDeviceActivity.EXTRA_DEVICE_ADDRESS));
		}else if(requestCode == 3 && resultCode == Activity.RESULT_OK) {
			// Code 3 follows the enable request; once the user has enabled Bluetooth,
			// bluetoothClicked now opens the picker instead.
			bluetoothClicked();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		
		// Same rule as checkBluetoothState: the button looks pressed only while the service is
		// connected.
		if(DistoBluetoothService.getInstance() != null && DistoBluetoothService.getInstance().getState() == DistoBluetoothService.STATE_CONNECTED){
			aq.id(R.id.btnBluetooth).getView().setPressed(true);
		}else{
			aq.id(R.id.btnBluetooth).getView().setPressed(false);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch(item.getItemId()) {
	        case android.R.id.home:
	        	// The Up arrow behaves like back without an open popup.
	        	drawingView.handleBackPressed(this);
	            break;
			case R.id.action_settings:
				startActivity(new Intent(this, Preferences.class));
				break;
			case R.id.action_delete:
				
				new AlertDialog.Builder(this)
					.setMessage(getString(R.string.really_delete))
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Nothing is deleted here; the activity finishes with RESULT_OK and a
							// "delete" extra set to true.
							setResult(Activity.RESULT_OK, new Intent().putExtra("delete", true));
							finish();
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();
				break;
				
			case R.id.action_share_mail:
				try {
					shareViaMail();
				} catch (IOException e) {
					JQuery.e(e);	
				}
				break;

			case R.id.action_share_gallery:
				shareViaGallery();
				break;

			default:
				ret = super.onOptionsItemSelected(item);
		}

		return ret;	
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// A thumbnail is made on every pause, including before finish.
		drawingView.createThumbnail();
	}
	
	@Override
	public void onBackPressed() {
		if(toolPopup != null && toolPopup.isShowing())
			toolPopup.dismiss();
		else
			drawingView.handleBackPressed(this);
	}

	private void shareViaMail() throws IOException {

		// Draws drawingView first and texterView over it, so texts sit on top; the bitmap takes
		// texterView's size.
		Bitmap bmp = Bitmap.createBitmap(texterView.getWidth(),
				texterView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);

		drawingView.draw(canvas);
		texterView.draw(canvas);
		FileOutputStream fOut = new FileOutputStream(sketch.getImage(this));
		try {
			// Written as JPEG at quality 90; the finally block closes the stream even when
			// compress or flush throws.
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
			fOut.flush();
		} finally {
			fOut.close();
		}

		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The send intent carries the same JPEG file as an EXTRA_STREAM Uri.
		emailIntent.setType("text/html");
		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(sketch.getImage(this)));

		startActivity(emailIntent);

	}

	private void shareViaGallery(){
		Bitmap bmp = Bitmap.createBitmap(texterView.getWidth(),
				texterView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);

		drawingView.draw(canvas);
		texterView.draw(canvas);

		// Builds the same composite without a file; the sketch name serves as both title and
		// description.
		String url = MediaStore.Images.Media.insertImage(getContentResolver(), bmp, sketch.name, sketch.name);
		// The gallery can refuse the image (e.g. no storage permission): then nothing is shown.
		if (url == null)
			return;
		   
		 Intent intent = new Intent();
	     intent.setAction(Intent.ACTION_VIEW);
	     intent.setDataAndType(Uri.parse(url),"image/*");
		 startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {

			case R.id.btnTool:
				// A first tap opens the tool popup and a second one closes it. If the text/photo
				// popup is open (no tag), it is closed and the tool popup replaces it.
				if(toolPopup == null || !toolPopup.isShowing()){
					showToolPopup(v);
				}else{
					toolPopup.dismiss();
					if(toolPopup.getContentView().getTag() == null)
						showToolPopup(aq.id(R.id.btnTool).getView());
				}
				break;

			case R.id.btnTextPhoto:
				// Mirror of the tool case: a non-null tag means the tool popup was open, so it is
				// swapped for the text/photo popup.
				if(toolPopup == null || !toolPopup.isShowing()){
					showTextPhotoPopup(v);
				}else{
					toolPopup.dismiss();
					if(toolPopup.getContentView().getTag() != null)
						showTextPhotoPopup(aq.id(R.id.btnTextPhoto).getView());
				}
				break;
				
			case R.id.btnBluetooth:
				bluetoothClicked();
				break;
				
			case R.id.btnUndo:
				// UndoManager returns the action it undid; only draw actions also roll back
				// drawingView here.
				UndoAction undo = UndoManager.undo();
				JQuery.e("UNDOACTION: " + undo);
				
				if(undo instanceof UndoActionDraw){
					drawingView.undo();
				}
				break;
				
			case R.id.textText:
				// These ids come from the text/photo popup, which forwards its clicks here through
				// setOnClickedListener.
				createText();
				toolPopup.dismiss();
				break;
				
			case R.id.textPhoto:
				createPhoto();
				toolPopup.dismiss();
				break;
		}
	}
	
	private void bluetoothClicked(){
		BluetoothAdapter mBluetoothAdapter = DistoBluetoothService.getInstance().getBluetoothAdapter();
		// With no adapter, the device picker opens directly; an adapter that is off first triggers
		// an enable request.
		if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
		    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    startActivityForResult(enableIntent, 3);
		}else{
			Intent serverIntent = new Intent(getBaseContext(), BleDeviceActivity.class);
			startActivityForResult(serverIntent, 2);
		}
	}
	
	// Reacts to messages posted by the Bluetooth service
	private final Handler mHandler = new Handler() {

		// msg.what selects the reaction: state changes and messages 5 and 10 refresh the button, 4
		// ends a connect, 6–8 show fixed toasts, 9 carries a measurement.
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
				case 1:
					JQuery.e("MESSAGE_STATE_CHANGE: " + msg.arg1);
					switch (msg.arg1) {
	
						case DistoBluetoothService.STATE_CONNECTED:
							checkBluetoothState();
							break;
	
						case DistoBluetoothService.STATE_CONNECTING:
							break;
	
						case 1:
						case DistoBluetoothService.STATE_NONE:
							checkBluetoothState();
							break;
				
					}
					break;
					
				case 4:
					isConnecting = false;
					setProgressBarIndeterminateVisibility(false);
					// Falls back to "Device" when the message has no device_name.
					String deviceName = msg.getData().getString("device_name") != null ? msg.getData().getString("device_name") : "Device";
					Toast.makeText(getApplicationContext(), getString(R.string.bluetooth_conntected_to)
							+ deviceName, Toast.LENGTH_SHORT).show();
					
					break;
			
				case 5:
					
					Toast.makeText(getApplicationContext(), msg.getData()
							.getString("toast"),
							Toast.LENGTH_SHORT).show();

					checkBluetoothState();
					
					break;
					
				case 6:
					Toast.makeText(getApplicationContext(), "BLUETOOTH ERROR", Toast.LENGTH_SHORT).show();
					break;
					
				case 7:
					Toast.makeText(getApplicationContext(), "DISTO ERROR", Toast.LENGTH_SHORT).show();
					break;
					
				case 8:
					Toast.makeText(getApplicationContext(), "KEYBOARD ERROR", Toast.LENGTH_SHORT).show();
					break;
					
				case 9:
					
					DistoMeasurement measure = (DistoMeasurement) msg.obj;
					// A measurement is added only when its distance or its angle is a non-empty
					// string, e.g. an angle alone is enough.
					if(measure != null && (!measure.m_Distance.equals("") || !measure.m_Angle.equals(""))){
						texterView.addMeasure(measure, MainActivity.this.sketch);
					}
			
					break;
					
				case 10:
					
					JQuery.d("UNABLE TO CONNECT: " + firstTry);

					// Only a connect started from the picker gives a toast and reopens the picker;
					// reconnect attempts made automatically just refresh the button.
					if(isConnecting){
						
						isConnecting = false;
						
						Toast.makeText(getApplicationContext(), msg.getData().getString("toast"),
								Toast.LENGTH_SHORT).show();
	
						Intent serverIntent = new Intent(getBaseContext(), BleDeviceActivity.class);
						startActivityForResult(serverIntent, 2);
					}
					
					checkBluetoothState();
					
					break;

			}

		}

	};
	
	/**
	 * The Bluetooth button shows as pressed exactly while the service reports STATE_CONNECTED.
	 */
	private void checkBluetoothState(){
		
		// Also guards against a null singleton, which leaves the button unpressed.
		if(DistoBluetoothService.getInstance() != null && DistoBluetoothService.getInstance().getState() == DistoBluetoothService.STATE_CONNECTED){
			aq.id(R.id.btnBluetooth).getView().setPressed(true);
		}else{
			aq.id(R.id.btnBluetooth).getView().setPressed(false);
		}
	}
	
	private void createText(){
		
		final EditText textView = new EditText(this);
		// A three-line, multi-line field; input that is empty after trim is dropped in the
		// dialog's handler.
		textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		textView.setMinLines(3);
		textView.setGravity(Gravity.TOP);
		textView.setLines(3);
		
		new AlertDialog.Builder(this)
			.setView(textView)
			.setTitle("Enter text")
			.setPositiveButton("Done", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {

					String text = textView.getText().toString();
					if(text.trim().length() != 0){
						
						Text input = new Text();
						// New text starts at the centre of texterView, e.g. a 1080×1600 view gives
						// (540, 800); after saving, an undo action is added and overlaps are
						// resolved.
						input.positionX = texterView.getWidth() / 2;
						input.positionY = texterView.getHeight() / 2;
						input.text = text;
						input.sketchId = sketch._id;
						input.addRecord(MainActivity.this);

						UndoManager.add(new UndoActionCreateText(MainActivity.this, sketch._id, input));
						
						texterView.handleTextCollision();
					}
				}
			})
			.show();
		
	}
	
	private void createPhoto(){
		

		// Same path as in onActivityResult, so the camera writes where the result handler reads.
		String path = Environment.getExternalStorageDirectory()
                + File.separator + "Stabila" 
                + File.separator + sketch._id + "_background.jpg";
		
		JQuery.d("create path: " + path);
		
		File f = new File(path);
		try
		{
		   // The parent folder and an empty file are created before the camera starts; on
		   // IOException the camera is not launched.
		   if(!f.exists()) {
		       f.getParentFile().mkdirs();
		       f.createNewFile();
		   }
		}
		catch(IOException e)
		{
		    JQuery.e(e);
		    return;
		}
		Uri fileUri = Uri.fromFile(f);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		startActivityForResult(intent, REQUEST_CODE_CAMERA);
		
	}
	
	private void showToolPopup(View anchor){
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.popup_tool, null);
		toolPopup = new ToolPopup(v, drawingView);
		// The tag marks this popup as the tool popup; the text/photo popup stays untagged, which
		// is how onClick tells them apart.
		toolPopup.getContentView().setTag("tool");
		toolPopup.showAtLocation(anchor, Gravity.BOTTOM|Gravity.LEFT, 5, anchor.getHeight());
	}
	
	private void showTextPhotoPopup(View anchor){
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.popup_textphoto, null);
		toolPopup = new ToolPopup(v, drawingView);
		toolPopup.setOnClickedListener(this);
		// Offsets by the anchor's width, while the tool popup uses a fixed 5, so the two open in
		// different places.
		toolPopup.showAtLocation(anchor, Gravity.BOTTOM|Gravity.LEFT, anchor.getWidth(), anchor.getHeight());
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Fetches every text record of this sketch, with no projection or ordering; onLoadFinished
		// hands the cursor straight to texterView.
		return new CursorLoader(this, Text.CONTENT_URI, null, "sketchId="+sketch._id, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		texterView.addData(data);
	}

	/**
	 * Nothing is released when the loader resets.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
}
