/*
 * Lets the user create or edit a ScheduleTask for a call: caller name and number, contact image,
 * ringtone, conversation sounds, vibrate, flash, nudge and daily flags, and a time. onCreate takes
 * the task from the intent extra or builds a default one. initGUI wires the layout's rows to
 * listeners, and loadTaskInformation copies the task into the widgets. Pickers, recorders and the
 * image editor are started with startActivityForResult, and onActivityResult writes what they
 * return into mResultTask and the views. OK reads the widgets back into the task, moves a newly
 * stored contact image to a per-task file and returns the task as a result extra, while Cancel
 * returns RESULT_CANCELED.
 */
package oz.mobile.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.Time;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oz.mobile.common.AudioPlayer;
import oz.mobile.common.BitmapUtils;
import oz.mobile.dal.DiskUtils;

public class CallSetupActivity extends Activity {
	/**
	 * Task IDs below this value are treated as fixed schedules: loadTaskInformation uses such an
	 * ID directly as an index into FixedSchedule.values(). getValidConversationName also uses it
	 * as the number of default-name attempts.
	 */
	public static final int MAX_PREDEFINED_TASKS = 1000;
	
    private String getTag() {
    	return this.getClass().getName();
    }
    
    /**
     * The order of the constants matters: loadTaskInformation maps task ID n to values()[n], so ID
     * 1 means SHAKE. Reordering them changes the schedule an existing ID gets, and getDate picks
     * the execution time from the chosen constant.
     */
    public enum FixedSchedule {
    	NONE, 
    	SHAKE,
    	CALL_IN_20_SECONDS,
    	CALL_IN_60_SECONDS;
    }
	
    // Keys for accessing objects that passed
    // by an incoming intent
    public static final String PARAM_TASK = "task";
    
	// Keys for accessing objects that passed 
	// as a result of the current intent
    public static final String RETURN_VAL_TASK = "task";

    
    /**
     * Set to this in onCreate so the anonymous listeners below can use the activity as a Context,
     * because inside them this refers to the listener.
     */
    private Activity mActivity = null;
    /**
     * The task being edited, which is non-null once onCreate has run. Every handler writes into
     * it, and the OK button returns it.
     */
    private ScheduleTask mResultTask = null;
    /**
     * Set by loadTaskInformation from the task ID. getDate reads it to decide how the execution
     * date is computed.
     */
    private FixedSchedule mPreScheduled = FixedSchedule.NONE; 
    
    /**
     * Each request code routes one kind of result in onActivityResult, so the codes must stay
     * distinct.
     */
    private static final int REQUEST_CODE_PICK_RINGTONE = 50;
    private static final int REQUEST_CODE_PICK_CONTACT = 30;
    private static final int REQUEST_CODE_PICK_CONTACT_IMAGE_CAMERA = 70;
    private static final int REQUEST_CODE_PICK_CONTACT_IMAGE_GALLERY = 71;
    private static final int REQUEST_CODE_ROTATE_IMAGE = 72;

    private static final int REQUEST_CODE_RECORD_CONVERSATION = 80;
    private static final int REQUEST_CODE_RECORD_CONVERSATION_EXTERNAL = 81;
    private static final int REQUEST_CODE_SELECT_CONVERSATION_FILE = 82;    
    
	/**
	 * Committed selection, one entry per item of Settings.ConversationNamesList; entry i mirrors
	 * bit i of the task's conversations mask.
	 */
	private boolean[] mConversationSoundsBoolArray;
	/**
	 * Working copy that the multi-choice dialog edits. It is copied into the committed array only
	 * on OK, and the Delete button reads it to know which items are checked.
	 */
	private boolean[] mConversationSoundsBoolArrayTemp;	
	
    /**
     * True while the conversation dialog or the ringtone picker is open. Both check it first, so a
     * second tap does not open another one.
     */
    private boolean mIsDialogVisible = false;
    
    /**
     * Set by askForConversationName and read later by its dialog buttons, which remove the source
     * file only when it is true.
     */
    private boolean mDeleteSourceConversationFile = false;
    /**
     * True once storeLocalContatcImage has written the shared working image file in this session.
     * The OK handler then moves that file to the task's own file name.
     */
    private boolean mNewContactImage = false;
    
    private OnClickListener mButtonPickContactOnClickListener = new OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		showDeviceContactPicker();
    	}
    };
    
    /**
     * The menu has four entries when the task has an image and two when it does not. The tap index
     * is shifted by two in the second case so each case number always means the same action. For
     * example, with no image the first item (index 0) becomes selection 2, the camera.
     */
    private OnClickListener mImageViewContactImageOnClickListener = new OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		List<String> items = new ArrayList<String>();
    		
    		if (mResultTask.getContactImageURI() != null) {
    			items.add(getString(R.string.contact_image_back_to_default));
    			items.add(getString(R.string.contact_image_rotate_flip));
    		}
    		items.add(getString(R.string.contact_image_take_from_camera));
    		items.add(getString(R.string.contact_image_select_from_gallery));
    		
    		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.select_dialog_item, items);
    		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    		
    		builder.setAdapter(adapter, new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface dialog, int item)
    			{
    				int selection = item;
    				if (mResultTask.getContactImageURI() == null) {
    					selection += 2;
    				}
    				
    				switch (selection) {
    					case 0:
    						// Clearing the image also drops mNewContactImage, so OK will not move
    						// the working file onto this task.
    						mResultTask.setContactImage(null);
    						mNewContactImage = false;
    						displayContactImage();
    						break;

    					case 1:
    		    		    // The editor's OK result comes back as REQUEST_CODE_ROTATE_IMAGE,
    		    		    // which re-stores the working image file.
    		    		    Intent i = new Intent(mActivity, EditImageActivity.class);
    		                startActivityForResult(i, REQUEST_CODE_ROTATE_IMAGE);
    		                break;
    					
    					case 2:
    			    		try {
    				            // The camera writes to a temporary file on external storage.
    				            // onActivityResult reads that file back when the camera returns no
    				            // data URI.
    				            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    				            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getTmpCameraFile())));
    				            startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT_IMAGE_CAMERA );
    			    		} catch (ActivityNotFoundException e) {
    			    			e.printStackTrace();
    			            }
    			    		break;
    			    		
    					case 3:
    			    		// Offers any app that can return an image through a chooser. The
    			    		// result comes back as REQUEST_CODE_PICK_CONTACT_IMAGE_GALLERY.
    			    		Intent galleryIntent = new Intent();
    			    		galleryIntent.setType("image/*");
    			    		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
    			    		startActivityForResult(Intent.createChooser(galleryIntent,getString(R.string.select_contact_image)), REQUEST_CODE_PICK_CONTACT_IMAGE_GALLERY);
    			    		break;
    			    		
    			    	default:
    			    }
    			}
    		});

    		AlertDialog dialog = builder.create();
    		dialog.show();
    	}
    };    
    
    /**
     * Hides the soft keyboard whenever the settings scroll view is touched. Returning false leaves
     * the event to the scroll view, so scrolling still works.
     */
    private OnTouchListener mScrollViewOnTouchListener = new OnTouchListener() {
	@Override
	   public boolean onTouch(View view, MotionEvent event) {
	      InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	      if (imm!=null) {
	          try {
	        	  imm.hideSoftInputFromWindow(mScrollView.getWindowToken(), 0);
	          } catch (Exception e) {
	        	  e.printStackTrace();
	          }
	      }
	      view.performClick();
	      return false;
	   }
	};    
    private ScrollView mScrollView = null;  

    /**
     * Opens the shake settings screen without waiting for a result.
     */
    private OnClickListener mAdvanceShakeOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mActivity, ConfigShakeActivity.class);
			startActivity(intent);
		}
    };
    
    /**
     * Opens the file browser only while fewer than MAX_NUM_OF_CUSTOM_CONVERSATIONS custom files
     * exist; otherwise it shows an error box. The chosen file is read from
     * FileExplore.SelectedFile when the result arrives.
     */
    private OnClickListener mRelativeLayoutAddConversationFromFileOnClickListener = new OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		boolean invokeActivity = true;
    		
    		if (Settings.CustomConversationsList.size() >= Settings.MAX_NUM_OF_CUSTOM_CONVERSATIONS) {
    			invokeActivity = false;
    		}
    		
    		if (invokeActivity) {
		    	Intent intent = new Intent(mActivity, FileExplore.class);
		    	startActivityForResult(intent, REQUEST_CODE_SELECT_CONVERSATION_FILE);    		
    		} else {
    			// Notify the user for not exceeding the maximum of custom files defined.
    			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    			builder.setTitle(getString(R.string.error_too_many_custom_conversations_msg_box_title))
    				   .setMessage(getString(R.string.error_too_many_custom_conversations_msg_box_msg))
    				   .setCancelable(false)
    				   .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
    					   // Empty handler: the button only dismisses the box.
    					   public void onClick(DialogInterface dialog, int id) {
    					   }
    				   });
    			AlertDialog alert = builder.create();
    			alert.show();
    		}
    	}
    };    
    
    private OnClickListener mRelativeLayoutSelectRingtoneOnClickListener = new OnClickListener() {
    	public void onClick(View v) {
    		showDeviceRingtonePicker();
    	}
    };
    
    /**
     * Reads every widget back into the task, marks it active, and returns it to the caller.
     */
    private OnClickListener mOKButtonOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			Intent i = new Intent();

			hideKeyboard();
			
			mResultTask.setVibrate(getVibrate());
			mResultTask.setFlash(getFlash());
			mResultTask.setNudge(getNudge());
			mResultTask.setPhoneNumber(getPhoneNumber());
			mResultTask.setContactName(getContactName());
			// getDate converts the picked time into an absolute date measured from the moment OK
			// is pressed, not from when the screen opened.
			mResultTask.setExecuteDate(getDate());
			mResultTask.setRepeatEveryDay(getDaily());
			mResultTask.setActive(true);
						
			// Copy then delete acts as a move of the shared working file to a name suffixed with
			// the task ID; for task ID 1005 the file name gets "_1005" appended. The task then
			// keeps a file URI to that per-task file.
			if (mNewContactImage) {
				// Move the temporal image in order to bind it to the newly created task. 
				String oldName = mActivity.getApplicationContext().getFileStreamPath(Constants.CONTACT_IMAGE_FILE_NAME).toString();
				String newName = mActivity.getApplicationContext().getFileStreamPath(Constants.CONTACT_IMAGE_FILE_NAME + "_" + mResultTask.getID()).toString();
		        DiskUtils.copyFile(oldName, newName);
		        DiskUtils.deleteFile(oldName);
		        
		        // Set the new image file name.
		        mResultTask.setContactImage(Uri.fromFile(mActivity.getApplicationContext().getFileStreamPath(Constants.CONTACT_IMAGE_FILE_NAME + "_" + mResultTask.getID())).toString());
			}
			
			i.putExtra(RETURN_VAL_TASK, mResultTask);
			setResult(RESULT_OK, i);
			finish();
		}
	};
	
	/**
	 * Leaves the task unreturned; the caller receives RESULT_CANCELED and no image file is moved.
	 */
	private OnClickListener mCancelButtonOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			hideKeyboard();
			setResult(RESULT_CANCELED);
			finish();
		}
	};	
	
	/**
	 * The whole row toggles the checkbox by reading its current state and writing the inverse. The
	 * three listeners below work the same way for their own checkboxes.
	 */
	private OnClickListener mDailyOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			setDaily(!getDaily());
		}
	};

	private OnClickListener mFlashOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			setFlash(!getFlash());
		}
	};
	
	private OnClickListener mNudegOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			setNudge(!getNudge());
		}
	};	
	
	private OnClickListener mVibrateOnClickListener = new OnClickListener() {
		public void onClick(View v) {
			setVibrate(!getVibrate());
		}
	};
	
	/**
	 * Shows a multi-choice list of all conversation sounds with a preview, and turns the checked
	 * items into the task's bitmask.
	 */
	private View.OnClickListener mConversationOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (!mIsDialogVisible) {
				// Preview the sounds on the voice call stream.
				AudioPlayer.getInstance(Settings.AppContext).setSoundOutput(android.media.AudioManager.STREAM_VOICE_CALL);				
				
				// Reloads the custom files so the list includes recordings added since the last
				// load. The names list holds the bundled sounds first (SoundList.length entries)
				// and the custom files after them.
				Settings.LoadCustomConversations();
				
				// Generate bool array.
				mConversationSoundsBoolArray = new boolean[Settings.ConversationNamesList.size()];
				for (int i = 0; i < mConversationSoundsBoolArray.length; i++) {
					if((mResultTask.getConversations() & (1L << i)) != 0) {
						// Mark the conversation as selected.
						mConversationSoundsBoolArray[i] = true;
					} else {
						mConversationSoundsBoolArray[i] = false;
					}
				}
				// The dialog edits a clone, so cancelling leaves the committed selection
				// untouched.
				mConversationSoundsBoolArrayTemp = mConversationSoundsBoolArray.clone();

				AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity)
					.setTitle(getString(R.string.schedule_select_conversation))
					.setMultiChoiceItems(Settings.ConversationNamesList.toArray(new CharSequence[Settings.ConversationNamesList.size()]),
										 mConversationSoundsBoolArrayTemp, 
										 new DialogInterface.OnMultiChoiceClickListener()
										 {
											public void onClick(DialogInterface arg0, int index, boolean isChecked)
											{
												// Checking an item plays it once; unchecking stops
												// playback. A custom entry at index k maps to
												// CustomConversationsList entry k minus
												// SoundList.length, and it is played only when
												// external storage is mounted.
												if (isChecked) {
													if (index >= Settings.SoundList.length) {
														// It's a custom file and we need to play it from the SD card.
														if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
															String file = Settings.CustomConversationsList.get(index - Settings.SoundList.length);
															AudioPlayer.getInstance(Settings.AppContext).PlayURI(Uri.parse(file), false, false);
														}
													}
													else
													{
														// It's pre-defined ringtone that was bundeled with the app.
														AudioPlayer.getInstance(Settings.AppContext).Play(Settings.SoundList[index], false, false);
													}
												} else {
													AudioPlayer.getInstance(Settings.AppContext).Stop();
												}
											}
										 })
					   .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
						   					public void onClick(DialogInterface arg0, int arg1)
						   					{
						   						AudioPlayer.getInstance(Settings.AppContext).Stop();
						   						mIsDialogVisible = false;
						   					}})
					   .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						   					// Rebuilds the mask from the checked items. For
						   					// example, items 1 and 3 checked give 2 | 8 = 10, and
						   					// setConversations stores it and refreshes the summary
						   					// text.
						   					public void onClick(DialogInterface arg0, int arg1)
						   					{
						   						AudioPlayer.getInstance(Settings.AppContext).Stop();
						   						
						   						// Apply the user selections.
						   						long conversations = 0;
												mConversationSoundsBoolArray = mConversationSoundsBoolArrayTemp.clone();
												for (int i = 0; i < mConversationSoundsBoolArray.length; i++) {
													if (mConversationSoundsBoolArray[i]) {
														conversations |= (1L << i);
													}
												}
						   						setConversations(conversations);
						   						mIsDialogVisible = false;
						   					}})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
											// Back or outside touch: same as Cancel.
											public void onCancel(DialogInterface arg0)
											{
												AudioPlayer.getInstance(Settings.AppContext).Stop();
						   						mIsDialogVisible = false;
											}});
				// Delete is offered only when at least one custom file exists.
				if (Settings.CustomConversationsList.size() > 0) {
					dialog = dialog.setNeutralButton(R.string.button_delete, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface arg0, int arg1)
											{
												mIsDialogVisible = false;
												AudioPlayer.getInstance(Settings.AppContext).Stop();												

												// To be able to delete a user defined sound, one of them must be selected in the user interface.
												boolean customConversationSelected = false;
												boolean standardConversationSelected = false;
												
												for (int i = 0; i < Settings.SoundList.length; i++) {
													if (mConversationSoundsBoolArrayTemp[i] == true) {
														standardConversationSelected = true;
														break;
													}
												}
												
												for (int i = Settings.SoundList.length; i < Settings.ConversationNamesList.size(); i++) {
													if (mConversationSoundsBoolArrayTemp[i] == true) {
														customConversationSelected = true;
														break;
													}
												}
												
												// Nothing checked: explain that a custom
												// conversation must be chosen.
												if (customConversationSelected == false && standardConversationSelected == false)
												{
													new AlertDialog.Builder(mActivity)
														.setTitle(mActivity.getString(R.string.error_need_to_choose_custom_conversations_title))
														.setMessage(mActivity.getString(R.string.error_need_to_choose_custom_conversations2_msg))
														.setPositiveButton(getString(R.string.button_ok), null).create().show();
												} else {
													// Only custom items checked: delete them. Otherwise
													// a bundled sound is also checked, and a different
													// error message is shown.
													if (customConversationSelected == true && standardConversationSelected == false) {
														long conversations = 0;	
														
														// Deselect the selected custom conversations.
														for (int i = 0; i < mConversationSoundsBoolArray.length; i++) {
															if (mConversationSoundsBoolArrayTemp[i] == true) {
																mConversationSoundsBoolArray[i] = false;
															}
														}
														
														// Re-generate the number which represents the conversation succession. 
														// A deleted entry takes no position in the reloaded list.
														int position = 0;
														for (int i = 0; i < mConversationSoundsBoolArray.length; i++) {
															if (mConversationSoundsBoolArray[i]) {
																conversations |= (1L << position);
															}
															if (mConversationSoundsBoolArrayTemp[i] == false) {
																position++;
															}
														}															
						   								
						   								// Now delete the files from disk.
														for (int i = Settings.SoundList.length; i < Settings.ConversationNamesList.size(); i++) {
															if (mConversationSoundsBoolArrayTemp[i] == true) {
																DiskUtils.deleteFile(Settings.CustomConversationsList.get(i - Settings.SoundList.length));
															}
														}										
														// Reloads so the list no longer holds the deleted
														// files before the new mask is applied.
														Settings.LoadCustomConversations();
														// Apply these conversation to the task.
														setConversations(conversations);
													} else {
														new AlertDialog.Builder(mActivity)
															.setTitle(mActivity.getString(R.string.error_need_to_choose_custom_conversations_title))
															.setMessage(mActivity.getString(R.string.error_need_to_choose_custom_conversations_msg))
															.setPositiveButton(getString(R.string.button_ok), null).create().show();															
													}
												}
											}});
				}
				
				// The flag is set before showing the dialog, and every button clears it again.
				mIsDialogVisible = true;
				dialog.show();
			}
		}
	};
	
	/**
	 * Same cap on custom files as adding from a file. Below the cap it offers the app's own
	 * recorder or an external recorder app, and the result is handled by handleVoiceRecorded.
	 */
	private View.OnClickListener mRelativeLayoutRecordConversationOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			boolean invokeActivity = true;
			
			if (Settings.CustomConversationsList.size() >= Settings.MAX_NUM_OF_CUSTOM_CONVERSATIONS) {
				invokeActivity = false;
			}
			
			if (invokeActivity) {
				List<String> items = new ArrayList<String>();
		    	items.add(getString(R.string.internal_recorder));
		    	items.add(getString(R.string.external_recorder));					
		    	
		    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.select_dialog_item, items);
		    	
		    	AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		    	builder.setAdapter(adapter, new DialogInterface.OnClickListener()
		    	{
		    		public void onClick(DialogInterface dialog, int item)
		    		{
		    			switch (item)
		    			{
		    				case 0:
		    		    		Intent recorderIntent = new Intent(mActivity, AudioRecorderActivity.class);
		    		    		startActivityForResult(recorderIntent, REQUEST_CODE_RECORD_CONVERSATION);
		    		    		break;
		    		    		
		    				case 1:
		    					Intent i = new Intent(android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		    					try{
		    						// If no external recorder app exists, the choice silently does
		    						// nothing.
		    						startActivityForResult(i, REQUEST_CODE_RECORD_CONVERSATION_EXTERNAL);
		    					}catch(ActivityNotFoundException e) {}
		    					break;
		    					
		    				default:
		    			}
		    		}
		    	});
		    	
		    	AlertDialog dialog = builder.create();
		    	dialog.show();
			} else {
    			// Notify the user for not exceeding the maximum of custom files defined.
    			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    			builder.setTitle(getString(R.string.error_too_many_custom_conversations_msg_box_title))
    				   .setMessage(getString(R.string.error_too_many_custom_conversations_msg_box_msg))
    				   .setCancelable(false)
    				   .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
    					   public void onClick(DialogInterface dialog, int id) {
    					   }
    				   });
    			AlertDialog alert = builder.create();
    			alert.show();
			}
		}
	};
	



    /**
     * Set in initGUI. The lifecycle methods below forward pause, resume and destroy to it, and
     * onDestroy nulls it.
     */
    private AdView mAdViewBanner = null;
    
    /**
     * Shows a drawable resource in the contact image view.
     */
    private void setContactImage(int resource)
    {
		ImageView contactImageView = (ImageView)findViewById(R.id.imageViewContactImage);
		contactImageView.setImageResource(resource);    	
    }
    
    /**
     * Shows an image from a URI. Callers also pass (Uri)null to clear the view before
     * displayContactImage loads the task's image.
     */
    private void setContactImage(Uri uri)
    {
		ImageView contactImageView = (ImageView)findViewById(R.id.imageViewContactImage);
		contactImageView.setImageURI(uri);    	
    }    
    
    /**
     * Shows the task's image, or the default drawable when the task has none or loading it runs
     * out of memory or throws NullPointerException.
     */
    private void displayContactImage() {
    	if (mResultTask.getContactImageURI() != null) {
    		try {
    			setContactImage(Uri.parse(mResultTask.getContactImageURI()));
    		} catch (OutOfMemoryError e) {
    			setContactImage(R.drawable.call_contact_image);
    		} catch (NullPointerException e) {
    			setContactImage(R.drawable.call_contact_image);
    			e.printStackTrace();
    		}
    	} else {
 			setContactImage(R.drawable.call_contact_image);
    	}
    }
    
    /**
     * Preselects the task's ringtone, or the system default ringtone when the task has none, and
     * hides the silent option. The visible flag is set only if the picker actually starts, and
     * onActivityResult clears it.
     */
    private void showDeviceRingtonePicker() {
    	if (!mIsDialogVisible) {
	    	Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
	    	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
	    	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_ringtone_title));
	    	intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
	    	if (mResultTask.getRingtone() != null) {
	    		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(mResultTask.getRingtone()));
	    	} else {
	    		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));	    		
	    	}
	    	try {
	    		startActivityForResult(intent, REQUEST_CODE_PICK_RINGTONE);
	    		mIsDialogVisible = true;
	    	} catch (android.content.ActivityNotFoundException e) {}
    	}
    }    
    
	/**
	 * New task with a fresh ID from Settings, due two minutes (120,000 ms) from now.
	 */
	private void generateDefaultTask() {
		mResultTask = new ScheduleTask();
		mResultTask.setID(Settings.GetNewTaskID());
		mResultTask.setExecuteDate(new Date(System.currentTimeMillis() + 2 * 1000 * 60));
	}
	
	/**
	 * Sets the header text to match the fixed schedule; NONE uses the general title.
	 */
	private void modifyActivityTitle(FixedSchedule preScheduled)
	{
		switch (preScheduled) {
			case NONE:
				((TextView)findViewById(R.id.textViewCategoryContact)).setText(getString(R.string.schedule_menu_title_general_call_config));
				break;
			
			case SHAKE:
				((TextView)findViewById(R.id.textViewCategoryContact)).setText(getString(R.string.schedule_menu_title_shake_call_config));
				break;

			case CALL_IN_20_SECONDS:
				((TextView)findViewById(R.id.textViewCategoryContact)).setText(getString(R.string.schedule_menu_title_20_seconds_call_config));
				break;

			case CALL_IN_60_SECONDS:
				((TextView)findViewById(R.id.textViewCategoryContact)).setText(getString(R.string.schedule_menu_title_60_seconds_call_config));
				break;
			default:
		}
		
	}

	/**
	 * The picked contact URI comes back as REQUEST_CODE_PICK_CONTACT and is read by
	 * handlePickContactResult.
	 */
	private void showDeviceContactPicker() {
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		this.startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT);
	}
	
    @SuppressWarnings("deprecation")	
	private void loadTaskInformation(ScheduleTask task) {
		if (task != null) {
			// Initial values.	
			FixedSchedule preScheduled = FixedSchedule.NONE;
			
			setNudge(task.isNudge());
			setVibrate(task.getVibrate());
			setFlash(task.getFlash());
			setPhoneNumber(task.getPhoneNumber());
			setContactName(task.getContactName());
			setDaily(task.isRepeatedEveryDay());
			
			if (mResultTask.getContactImageURI() != null) {
				setContactImage(Uri.parse(mResultTask.getContactImageURI()));
			}
			
			if (task.getID() >= MAX_PREDEFINED_TASKS) {
				preScheduled = FixedSchedule.NONE;
			} else {
				preScheduled = FixedSchedule.values()[task.getID()];
				modifyActivityTitle(preScheduled);
				
				if (preScheduled == FixedSchedule.SHAKE)
					findViewById(R.id.relativeLayoutAdvanceShake).setVisibility(View.VISIBLE);
				
			}		
			mPreScheduled = preScheduled;		
			
			// Make the time selection visible/invisible according to the task ID.
			if (preScheduled == FixedSchedule.NONE) {
				TimePicker timePicker = (TimePicker)findViewById(R.id.timePickerSchedule);
				
			    // Time.set with milliseconds fills local-time fields, so the picker shows the
			    // task's local hour and minute in 24-hour form.
			    Time time = new Time();
			    time.set(task.getExecuteDate().getTime());
			 
				// Set time.
				timePicker.setIs24HourView(true);
				timePicker.setCurrentHour(time.hour);
				timePicker.setCurrentMinute(time.minute);
			} else {
				((RelativeLayout)findViewById(R.id.relativeLayoutScheduleTimeOfCall)).setVisibility(View.GONE);
			}
		}		
		
		generateConversationSoundsInfo();
		displayContactImage();
    	showRingtoneName();		
    }    	

    /**
     * Order matters here: Settings must be initialised before anything reads it, the task must
     * exist before initGUI, and the layout must be set before loadTaskInformation looks up views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		mActivity = this;
		// Set first so leaving with Back returns RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		
		// Init application.
   		Settings.Init(getApplicationContext());
   		Settings.RefreshInterfaceLanguage();

    	// Get the list of arguments passed by the intent,	
    	// and modify the behavior of the activity according to it.
   		mResultTask = (ScheduleTask)getIntent().getSerializableExtra(CallSetupActivity.PARAM_TASK);
   		if (mResultTask == null) {
   			generateDefaultTask();
   		}
   		
   		// Draw the activity.
   		initGUI();
   		
   		// Load the task information.
   		loadTaskInformation(mResultTask);
   		
   		// If an existing image exits for the contact, we need to reflect the changes
   		// that we have done in this activity session to this image, and not just 
   		// write the new image as is (which is done only is the OK button is pressed).
   		if (mResultTask.getContactImageURI() != null) {
	   		// The copy runs from the per-task saved file to the shared working file, the opposite
	   		// direction of the OK handler's move.
	   		String contactImageFileName = mActivity.getApplicationContext().getFileStreamPath(Constants.CONTACT_IMAGE_FILE_NAME).toString();
	   		String contactImageFileNameSaved = mActivity.getApplicationContext().getFileStreamPath(Constants.CONTACT_IMAGE_FILE_NAME + "_" + mResultTask.getID()).toString();
	   		DiskUtils.copyFile(contactImageFileNameSaved, contactImageFileName);
   		}
    }
    
    /**
     * The ad banner is paused before the activity itself pauses.
     */
    protected void onPause()
    {
    	if (mAdViewBanner != null) {
    		mAdViewBanner.pause();
    	}
    	super.onPause();
    }
    
    /**
     * Destroys the banner and drops the reference so the other lifecycle methods skip it
     * afterwards.
     */
    protected void onDestroy()
    {
    	if (mAdViewBanner != null) {
    		mAdViewBanner.destroy();
    		mAdViewBanner = null;
    	}
    	super.onDestroy();
    }
    
    /**
     * Resumes the banner, if it still exists, before the activity's own resume.
     */
    protected void onResume()
    {
    	if (mAdViewBanner != null) {
    		mAdViewBanner.resume();
    	}    	
    	super.onResume();
    }    
    
    /**
     * Inflates the layout, wires each settings row to its listener, starts loading a banner ad
     * with the emulator and a string resource registered as test devices, and hooks the
     * keyboard-hiding touch listener. It must run before any findViewById call in this class.
     */
    void initGUI() {
		setContentView(R.layout.call_setup);
        
		findViewById(R.id.relativeLayoutNudge).setOnClickListener(mNudegOnClickListener);
        findViewById(R.id.relativeLayoutCategoryRingtoneVibrate).setOnClickListener(mVibrateOnClickListener);
	    findViewById(R.id.relativeLayoutCategoryRingtoneContentFlash).setOnClickListener(mFlashOnClickListener);
	    findViewById(R.id.relativeLayoutRepeatEveryDay).setOnClickListener(mDailyOnClickListener);
	    findViewById(R.id.buttonOK).setOnClickListener(mOKButtonOnClickListener);
	    findViewById(R.id.buttonCancel).setOnClickListener(mCancelButtonOnClickListener);
	    findViewById(R.id.relativeLayoutSelectRingtone).setOnClickListener(mRelativeLayoutSelectRingtoneOnClickListener);
	    findViewById(R.id.relativeLayoutCategoryConversationContent).setOnClickListener(mConversationOnClickListener);
	    findViewById(R.id.relativeLayoutCategoryConversationRecord).setOnClickListener(mRelativeLayoutRecordConversationOnClickListener);
	    findViewById(R.id.relativeLayoutCategoryConversationAddFromFile).setOnClickListener(mRelativeLayoutAddConversationFromFileOnClickListener);
	    findViewById(R.id.imageViewContactImage).setOnClickListener(mImageViewContactImageOnClickListener);
	    findViewById(R.id.relativeLayoutImportContact).setOnClickListener(mButtonPickContactOnClickListener);
	    findViewById(R.id.relativeLayoutAdvanceShake).setOnClickListener(mAdvanceShakeOnClickListener);

	    // Add the AdMob banner.
	    mAdViewBanner = (AdView)findViewById(R.id.adView);

        // Request for Ads.
        AdRequest adRequest = new AdRequest.Builder()
        	.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
        	.addTestDevice(getString(R.string.admobe_publisher_id))
        	.build();
        
	    // Start loading the ad.
        mAdViewBanner.loadAd(adRequest);


        mScrollView = (ScrollView) findViewById(R.id.scrollViewSettings);
        mScrollView.setOnTouchListener(mScrollViewOnTouchListener);
    }
    
    /**
     * Uses the focused view's window token; when nothing has focus, there is no keyboard to hide
     * and the call does nothing.
     */
    private void hideKeyboard() {
        View v = getCurrentFocus();
   		if (v != null) {
   			InputMethodManager inputManager = (InputMethodManager)mActivity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
   			inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
   		}  	
    }
    /**
     * An empty box yields null, so the task stores null rather than an empty string.
     * getContactName below does the same for the name box.
     */
    private String getPhoneNumber()
	{
    	String phoneNumber = null;
    	
		EditText textBox = (EditText)findViewById(R.id.editTextCallerPhoneNumber);
		
		if (textBox.getText().toString().length() > 0) {
			phoneNumber = textBox.getText().toString();
		}
		
		return phoneNumber;
	}

	private String getContactName()
	{
		String contactName = null;
		
		EditText textBox = (EditText)findViewById(R.id.editTextCallerName);
		
		if (textBox.getText().toString().length() > 0) {
			contactName = textBox.getText().toString();
		}
		
		return contactName;
	}

	/**
	 * The inverse of getPhoneNumber: null is shown as an empty box. setContactName below does the
	 * same for the name box.
	 */
	private void setPhoneNumber(String phoneNumber)
	{						
		EditText textBox = (EditText)findViewById(R.id.editTextCallerPhoneNumber);
		
		if (phoneNumber != null) {
			textBox.setText(phoneNumber);
		} else {
			textBox.setText("");			
		}
	}    

	private void setContactName(String contactName)
	{						
		EditText textBox = (EditText)findViewById(R.id.editTextCallerName);
		
		if (contactName != null) {
			textBox.setText(contactName);
		} else {
			textBox.setText("");			
		}
	}    
  
	/**
	 * Stores the mask and refreshes the summary text that describes the selection.
	 */
	private void setConversations(long conversations) {
		mResultTask.setConversations(conversations);
		generateConversationSoundsInfo();
	}
	
    /**
     * NONE: the seconds until the next occurrence of the picked time. For example, now 23:30:00
     * (84600 s) and a picked 00:15 (900 s) give 86400 - 84600 + 900 = 2700 s, or 45 minutes. The
     * picker has no seconds, so picking the current minute at 10:00:20 wraps to tomorrow. SHAKE
     * returns now, and the two fixed delays add 20 or 60 seconds.
     */
    Date getDate()
    {
    	Date taskDate = null;
    	
    	switch (mPreScheduled) {
	    	case NONE:
	    		TimePicker timePicker = (TimePicker)findViewById(R.id.timePickerSchedule);
	    		Time now = new Time();
	    		now.setToNow();
 
	    		// Clearing focus makes the picker commit a value still being typed before it is
	    		// read.
	    		timePicker.clearFocus();
	    		
	    		int currentTimeInSeconds = 0;
	    		currentTimeInSeconds = now.hour * 60 * 60;
	    		currentTimeInSeconds += now.minute * 60;
	    		currentTimeInSeconds += now.second;
	    		
	    		int timerInSeconds = 0;
	    		timerInSeconds = timePicker.getCurrentHour() * 60 * 60;
	    		timerInSeconds += timePicker.getCurrentMinute() * 60;
	    		
	    		int timeDiff = 0;
	    		if (timerInSeconds > currentTimeInSeconds) {
	    			timeDiff = timerInSeconds - currentTimeInSeconds;
	    		} else {
	    			// Equal to or earlier than now: wrap to the same time tomorrow.
	    			timeDiff = 24 * 60 * 60 - currentTimeInSeconds + timerInSeconds;
	    		}
	    			    		
		    	// Update the date that the task is scheduled on.
		    	timeDiff *= 1000;
	    		taskDate = new Date(System.currentTimeMillis() + timeDiff);       
	    	
	    		break;
				
	    	case SHAKE:
	    		taskDate = new Date();
	    		break;
	    		
	    	case CALL_IN_20_SECONDS:
	    		taskDate = new Date(System.currentTimeMillis() + 20 * 1000);       
	    		break;
	    		
	    	case CALL_IN_60_SECONDS:
	    		taskDate = new Date(System.currentTimeMillis() + 60 * 1000);       
	    		break;
			default:

    	}

    	return taskDate;
    }    

	/**
	 * The flags live only in the checkboxes; the setters and getters below read and write the
	 * views directly.
	 */
	void setDaily(boolean value) {
		CheckBox view = (CheckBox)findViewById(R.id.checkBoxRepeatEveryDay);
		view.setChecked(value);
	}
	
	boolean getDaily() {
		CheckBox view = (CheckBox)findViewById(R.id.checkBoxRepeatEveryDay);
		return view.isChecked();
	}
	
	void setFlash(boolean value) {
		CheckBox view = (CheckBox)findViewById(R.id.checkBoxToggleFlash);
		view.setChecked(value);
	}
	
	boolean getFlash() {
		CheckBox view = (CheckBox)findViewById(R.id.checkBoxToggleFlash);
		return view.isChecked();
	}
	
	void setNudge(boolean value) {
		CheckBox view = (CheckBox)findViewById(R.id.checkBoxNudge);
		view.setChecked(value);
	}
	
	boolean getNudge() {
		CheckBox view = (CheckBox)findViewById(R.id.checkBoxNudge);
		return view.isChecked();
	}
	
	void setVibrate(boolean value) {
		CheckBox view = (CheckBox)findViewById(R.id.checkBoxVibrate);
		view.setChecked(value);
	}
	
	boolean getVibrate() {
		CheckBox view = (CheckBox)findViewById(R.id.checkBoxVibrate);
		return view.isChecked();
	}
	
    /**
     * Either way the recording is offered for naming with deleteSourceFile true, so the source
     * file is removed after a successful copy. An external recorder reports a content URI that is
     * resolved to a path; the internal recorder always writes a fixed file in the external storage
     * root.
     */
    protected void handleVoiceRecorded(Intent data, boolean external) {
    	if (external)
    	{
    		// Now add the file to the list of files that the
    		// application plays when the scheduler is invoked.
    		askForConversationName(getRealPathFromURI(data.getData()), true);
    	}
    	else
    	{
	    	// Define the name of the output file expected 
	    	// to hold data from the internal audio recorder.
	    	String externalREcordFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + AudioRecorderActivity.DEFAULT_FILE_NAME;
		    	
	    	// Now add the file to the list of files that the
	    	// application plays when the scheduler is invoked.
	    	askForConversationName(externalREcordFileName, true);
    	}
    }
	
	/**
	 * Returns the DATA column of the first row the URI resolves to. managedQuery leaves the cursor
	 * to the activity to manage.
	 */
	public String getRealPathFromURI(Uri contentUri) {
	    String[] proj = { MediaStore.Images.Media.DATA };
	    Cursor cursor = managedQuery(contentUri, proj, null, null, null);
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    cursor.moveToFirst();
	    return cursor.getString(column_index);
	}
	
	/**
	 * Returns the name to save under, without directory or extension, or null. An empty name is
	 * rejected. A name whose .3ga file already exists counts as taken. Otherwise the name is
	 * tested by creating and deleting a file with exactly that name; if creation fails or throws
	 * IOException the name is rejected, while any other exception leaves it accepted.
	 */
	protected String getValidConversationName(String conversationName, String destPath) {
		String retVal = conversationName;
		
		boolean invalidName = false;
		boolean fileExist = false;
		
		if (conversationName == null || conversationName.length() <= 0) {
			invalidName = true;
		} else {
			// Name for this conversation already exist?
			if (DiskUtils.isFileExist(destPath + File.separatorChar + conversationName + ".3ga")) {
				fileExist = true;
			} else {
				// Name is invalid?
				File f = new File(destPath + File.separatorChar + conversationName);
				try {
					if (f.createNewFile()) {
						invalidName = false;
					} else {
						invalidName = true;
					}
					
					DiskUtils.deleteFile(f);
				} catch (IOException e) {
					invalidName = true;
				} catch (Exception e) {
					
				}
			}
		}
		
		// Just the file name is invalid, try as many times as defined
		// in the MAX_PREDEFINED_TASKS constant defined at the begining of this file.
		if (invalidName || fileExist) {
			int i;
			boolean foundValidFileName = false;
			
			// First, try using the default name plus the number of the round. 
			for (i = 0; i < MAX_PREDEFINED_TASKS; i++) {
				// "#000" pads to at least three digits, so round 7 gives "007". The search tries
				// the default name with 000 to 999 and stops at the first with no existing .3ga
				// file.
				DecimalFormat d = new DecimalFormat("#000");
				String numberFormat = d.format(i);
				
				retVal = destPath + File.separatorChar + getString(R.string.enter_conversation_name_msg_box_default_name) + numberFormat;
				if (DiskUtils.isFileExist(retVal + ".3ga") == false) {
					foundValidFileName = true;
					break;
				}
			}
			
			if (foundValidFileName == true) {
				DecimalFormat d = new DecimalFormat("#000");
				String numberFormat = d.format(i);
				// The loop built a full path, so the result is rebuilt here as the bare name with
				// the found number.
				retVal =  getString(R.string.enter_conversation_name_msg_box_default_name) + numberFormat;
			} else {
				retVal = null;
			}
		}
		
		// In this case, we have a valid file name.
		return retVal;
	}
	
	/**
	 * Asks for a name and copies the source into the conversation directory as name.3ga. A null or
	 * empty source path shows nothing. The delete flag goes into a field because the dialog
	 * buttons run later.
	 */
	protected void askForConversationName(String sorceFileName, boolean deleteSourceFile)
	{
       	if (sorceFileName != null && sorceFileName.length() >= 1)
        {
		    // Prepare an EditBox with default value for the filename.
			final EditText editTextNewName = new EditText(this);
        	final String sourcePath = sorceFileName;
        	
        	// Restrict the output file name to a maximum of 16 characters.
        	InputFilter[] FilterArray = new InputFilter[1];
        	// Names are limited to 16 characters.
        	FilterArray[0] = new InputFilter.LengthFilter(16);
        	editTextNewName.setFilters(FilterArray);

        	// Disable input suggestions.
        	editTextNewName.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        	
        	// Set the default name of the file.
            editTextNewName.setText(mActivity.getString(R.string.enter_conversation_name_msg_box_default_name));
            
           	mDeleteSourceConversationFile = deleteSourceFile; 
            new AlertDialog.Builder(mActivity)
            .setTitle(mActivity.getString(R.string.enter_conversation_name_msg_box_title))
                .setMessage(mActivity.getString(R.string.enter_conversation_name_msg_box_instruction))
                .setView(editTextNewName)
                .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // A null directory means storage is unavailable; an error box is shown
                        // instead of copying.
                        File dir =  Settings.GetConversationDirFile();
                        
                        // Hide the soft keyboard.
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editTextNewName.getWindowToken(), 0);

                        // Take the user input and make it a valid file name on this storage.
                        if (dir != null) {
	                    	String destFileName = getValidConversationName(editTextNewName.getText().toString(), dir.getAbsolutePath());
	                    	
	                    	// When getValidConversationName finds no usable name, nothing is
	                    	// copied and no message is shown.
	                    	if (destFileName != null) {	                    		
	                    		String destPath = dir.getAbsolutePath() + File.separator + destFileName + ".3ga";
	                    		
		                        try {
		    		                InputStream in = new FileInputStream(new File(sourcePath));
		    		                OutputStream out = new FileOutputStream(new File(destPath));
		    		                // A failure while copying removes the partial copy, keeps the
		    		                // source and says so in a toast.
		    		                DiskUtils.copyStream(in, out);
		    		                
		    		                // Should we delete the source file?
		    		                if (mDeleteSourceConversationFile == true) {
			    		                DiskUtils.deleteFile(sourcePath);
		    		                }
		    		                		    		                
		    		                Toast.makeText(mActivity, "Saved as: " + destFileName, Toast.LENGTH_LONG).show();
		    		            } catch (Exception e) {
		    		                DiskUtils.deleteFile(destPath);
		    		                Toast.makeText(mActivity, "Could not save: " + destFileName, Toast.LENGTH_LONG).show();
		    		            }
	                    	}    			    		
                        } else {
                        	AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        	builder.setTitle(getString(R.string.error_external_storage_not_available_title))
	                        	   .setMessage(getString(R.string.error_external_storage_not_available_msg))
	                        	   .setCancelable(false)
	                        	   .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
	                        		   public void onClick(DialogInterface dialog, int id) {
	                        		   
	                        		   } });
	                        AlertDialog alert = builder.create();
	                        alert.show();
                        }
                    }
                }).setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    // Cancel removes the source only for recorder output (flag true); a file
                    // picked from storage is kept.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Hide the soft keyboard.
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editTextNewName.getWindowToken(), 0);
                        
                    	// If the user cancels the name, remove a recorder's temporary file from disk.
                        try {
                        	File f = new File(sourcePath);
                        	if (mDeleteSourceConversationFile == true) {
                        		f.delete();
                        	}
                        } catch (Exception e) {}
                    }
                }).show();        	
        }
	}

	/**
	 * Uses the file the browser left in FileExplore.SelectedFile, and keeps the original because
	 * the delete flag is false.
	 */
	protected void addFileToConversations() {
		// Ask the users for the file name they want to us with their sound file.
		askForConversationName(FileExplore.SelectedFile.getAbsolutePath(), false);
	}

    /**
     * Decodes the image at uri with a size limit and writes it as PNG to the shared working file;
     * PNG is lossless, so the quality argument does not change it. Returns false for a null uri or
     * any exception, including a bitmap that failed to decode. mNewContactImage is set only after
     * a successful write.
     */
    private boolean storeLocalContatcImage(Uri uri) {
    	boolean success = true;
    	
    	if (uri != null) {
	    	Bitmap b = null;
	    	Display display = ((WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			b = BitmapUtils.loadImageWithMaxSize(mActivity, uri, Constants.MAX_CONTACT_IMAGE_SIZE, display.getWidth() + 1, 1);
    	
	    	FileOutputStream out = null;
	    	try {
		         out = new FileOutputStream(mActivity.getApplicationContext().getFileStreamPath(Constants.CONTACT_IMAGE_FILE_NAME));
		         b.compress(Bitmap.CompressFormat.PNG, 90, out);
	             out.close();
	             
	             mNewContactImage = true;
	    	} catch (Exception e) {
	   			success = false;
	   			e.printStackTrace();
	   			try { if (out != null) out.close(); } catch (IOException e2) {}
	    	}
    	} else {
    		success = false;
    	}
    	
    	return success;
    }    

    /**
     * Path of the temporary file the camera app writes into, in the external storage root.
     */
    private String getTmpCameraFile() {
    	 return  Environment.getExternalStorageDirectory() + File.separator  + Constants.CONTACT_IMAGE_TMP_FILE_NAME;
    }
    
    /**
     * On API 11 and later, reads the PHOTO_URI column from the contact cursor. If that is missing
     * or null, it falls back to the contact's photo directory URI; for contact ID 42 that is the
     * Contacts content URI, then 42, then the photo directory. A non-numeric ID yields null.
     */
    @SuppressLint("NewApi")
	private String getPhotoURIString(Cursor cursor, String contactId)
    {
    	String photoURI = null;
    	
    	if (Build.VERSION.SDK_INT >= 11) {
	    	try {
	    		photoURI = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
	    	} catch (RuntimeException re) {
    		}
    	}

       	// Fall back to the contact's photo directory.
       	if (photoURI == null) {
           	try {
    	    	Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    	        
    	    	if (photoUri != null) {
    	    		photoURI = photoUri.toString();
    	    	} else {
    	    		photoURI = null;
    	    	}
       		} catch(Exception exc) {
       			photoURI = null;
       		}
       	}
    	
    	return photoURI;
    }
    
    /**
     * Fills the name, number and image from the picked contact. The current image is cleared
     * first. The photo is then copied into the local working file when possible, and the task
     * keeps the local file URI; otherwise it keeps the contact's own photo URI, or null when the
     * contact has no photo.
     */
    private void handlePickContactResult(int requestCode, int resultCode, Intent data)
    {
	    if (resultCode == RESULT_OK) {
	        Uri result = data.getData();
	        Cursor cursor = managedQuery(result, null, null, null, null);
	        
	        if (cursor.moveToFirst()) {
	    		String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	    		int hasPhoneNumber = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
	    		String photoID = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
	    		String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data._ID));
	    		
	    		String photoURIString = null;
	    		
	    		if (photoID != null) {
	    			photoURIString = getPhotoURIString(cursor, contactId);
	    		}
	    		
	    		setContactImage((Uri)null);
	    		mResultTask.setContactImage(null);
	    		mNewContactImage = false;
	    		
	    		if (photoURIString != null && storeLocalContatcImage(Uri.parse(photoURIString))) {
	    			Uri uri = Uri.fromFile(mActivity.getApplicationContext().getFileStreamPath(Constants.CONTACT_IMAGE_FILE_NAME));
	        		mResultTask.setContactImage(uri.toString());
	        		setContactImage(uri);
	    		} else {
	        		mResultTask.setContactImage(photoURIString);
	    		}
	    		
	    		displayContactImage();

	    		if (hasPhoneNumber > 0) {
	    			// Looks up phone rows for this contact ID. Only the first row's number is
	    			// used, and it replaces the current number only when it is non-null.
	    			Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { String.valueOf(contactId) }, null);
	    			if (phones.moveToNext()) {
	    				String phoneNumber	= phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

	    				if (phoneNumber != null) {
	    					mResultTask.setPhoneNumber(phoneNumber);
	    					((EditText)findViewById(R.id.editTextCallerPhoneNumber)).setText(mResultTask.getPhoneNumber());
	    				}
	    			}
	    			// Only this cursor is closed here; the one from managedQuery is left to the
	    			// activity.
	    			phones.close();				
	    		}
	    		if (name != null) {
	    			mResultTask.setContactName(name);
	    			((EditText)findViewById(R.id.editTextCallerName)).setText(mResultTask.getContactName());
				}
	        }
	    }
    }
    
	/**
	 * Routes each result by request code. Most branches act only on RESULT_OK, and super is always
	 * called last.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode) {
			case REQUEST_CODE_PICK_CONTACT:
				handlePickContactResult(requestCode, resultCode, data);
				break;
				
			case REQUEST_CODE_PICK_RINGTONE:
				// Cleared whatever the result, so the picker can be opened again after a cancel.
				mIsDialogVisible = false;
	        	if (resultCode == Activity.RESULT_OK && data != null) {
		        	Uri res = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);       	
		        	if (res != null) {
		        		mResultTask.setRingtone(res.toString());
		        		showRingtoneName();
		        	} 
	        	}
				break;
				
			case REQUEST_CODE_PICK_CONTACT_IMAGE_CAMERA:
				if (resultCode == RESULT_OK) {
					 // With no data URI the photo was written to the EXTRA_OUTPUT temp file; it is
					 // stored into the working file and the temp file is deleted. If storing
					 // fails, the task's image becomes null.
					 if (data == null || data.getData() == null) {
						String uriString = null;
						 
				    	 if (storeLocalContatcImage(Uri.fromFile(new File(getTmpCameraFile())))) {
				    		 uriString =  Uri.fromFile(mActivity.getApplicationContext().getFileStreamPath(Constants.CONTACT_IMAGE_FILE_NAME)).toString();
				    	 }
				    	 File fi = new File(getTmpCameraFile());
				    	 fi.delete();
				
				    	 mResultTask.setContactImage(uriString);
				    	 setContactImage((Uri)null);
				    	 displayContactImage();
					 } else {
						 String uriString = null;
						 
						 if (storeLocalContatcImage(data.getData())) {
							 uriString = Uri.fromFile(mActivity.getApplicationContext().getFileStreamPath(Constants.CONTACT_IMAGE_FILE_NAME)).toString();
						 }
						 
						 mResultTask.setContactImage(uriString);
						 setContactImage((Uri)null);
						 displayContactImage();
					 }
				}
				break;
				
			case REQUEST_CODE_PICK_CONTACT_IMAGE_GALLERY:
				// The gallery URI is set first and then replaced by the local working file URI, or
				// by null if storing fails.
				if (resultCode == RESULT_OK && data != null && data.getData() != null) {
		    		mResultTask.setContactImage(data.getData().toString());

		    		String uriString = null;
		    		setContactImage((Uri)null);
		    		
		    		if (storeLocalContatcImage(data.getData())) {
			    		 uriString =  Uri.fromFile(mActivity.getApplicationContext().getFileStreamPath(Constants.CONTACT_IMAGE_FILE_NAME)).toString();
		    		}	   		
		    		mResultTask.setContactImage(uriString);
		    		displayContactImage();
				}
				break;
		
			case REQUEST_CODE_SELECT_CONVERSATION_FILE:
				if (resultCode == RESULT_OK) {
					addFileToConversations();
				}
				break;
			
			case REQUEST_CODE_ROTATE_IMAGE:
				if (resultCode == RESULT_OK) {
					  // Re-reads the edited working file and writes it back through
					  // storeLocalContatcImage. Here the task image becomes the plain path string
					  // of that file.
					  storeLocalContatcImage(Uri.fromFile(mActivity.getApplicationContext().getFileStreamPath(Constants.CONTACT_IMAGE_FILE_NAME)));
					  mResultTask.setContactImage(mActivity.getApplicationContext().getFileStreamPath(Constants.CONTACT_IMAGE_FILE_NAME).toString());
					  setContactImage((Uri)null);
					  displayContactImage();
				}
				break;
		
			case REQUEST_CODE_RECORD_CONVERSATION:
				if (resultCode == RESULT_OK) {
					handleVoiceRecorded(data, false);
				}
				break;
				
			case REQUEST_CODE_RECORD_CONVERSATION_EXTERNAL:
				if (resultCode == RESULT_OK) {
					handleVoiceRecorded(data, true);
				}
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    /**
     * Shows the title of the task's ringtone, or the default-ringtone text when the task has none
     * or the URI cannot be resolved.
     */
    private void showRingtoneName()
    {
    	String ringtoneName = null;    	
    	
    	if (mResultTask.getRingtone() != null) {
	   		Uri uri = Uri.parse(mResultTask.getRingtone());
	   		Ringtone r = RingtoneManager.getRingtone(mActivity, uri);
	   		if (r != null) {
	   			ringtoneName = r.getTitle(mActivity);
	   		}
	   	}
	   	if (ringtoneName == null) {
	   		ringtoneName = getString(R.string.default_ringtone);
	   	}
	   		
		((TextView)findViewById(R.id.textViewSelectRingtoneInfo)).setText(ringtoneName);    	
    }
    
    /**
     * Summarises the mask. 0 gives "none"; more than one set bit gives the multiple text. A single
     * bit shows the name at its index, so mask 4 has two trailing zeros and shows item 2. A bit
     * beyond the list size shows "none".
     */
    private void generateConversationSoundsInfo() {
   		TextView textBox = (TextView)findViewById(R.id.textViewConversationInfo);
    	// Call music sound info.
    	if (mResultTask.getConversations() == 0) {
    		textBox.setText(getString(R.string.conversation_none));
    	} else if (Long.bitCount(mResultTask.getConversations()) > 1) {
    		textBox.setText(getString(R.string.multiple_conversation_sounds_selected));
    	} else if (Long.numberOfTrailingZeros(mResultTask.getConversations()) < Settings.ConversationNamesList.size()) {
    		textBox.setText(Settings.ConversationNamesList.get(Long.numberOfTrailingZeros(mResultTask.getConversations())));
    	} else {
    		textBox.setText(getString(R.string.conversation_none));
    	}
    }
}
