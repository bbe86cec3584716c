/*
 * Shows a two-button alert whose title, message and button labels come from the arguments set in
 * newInstance, and reports the outcome to a BiStateDialogInterface. Both buttons share one click
 * listener that dismisses the fragment and then forwards the button constant. A cancel reaches the
 * listener through onCancel instead. The listener is held only in a field and must be set through
 * setDialogListener.
 */
package es.callarix.bikeandgo.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

public class BiStateDialogFragment extends DialogFragment{

	/**
	 * which is DialogInterface.BUTTON_POSITIVE for the first button text and BUTTON_NEGATIVE for
	 * the second; the fragment is dismissed before the listener runs.
	 */
	private DialogInterface.OnClickListener mOnButtonClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog,int which) {
			dismiss();
			if (mListener!=null){
				mListener.onDialgoButtonClick(which);
			}
		}
	};
	private String mTitleText;
	private String mText;
	private String mButton1Text;
	private String mButton2Text;
	protected BiStateDialogInterface mListener;
	
	/**
	 * The texts are held in the arguments, so a fragment recreated by the system comes back with
	 * them; the listener is not, and a recreated fragment has none until one is set again.
	 */
	public static BiStateDialogFragment newInstance (String titleText, String text, String button1Text,String button2Text){
		BiStateDialogFragment frag = new BiStateDialogFragment();
		Bundle args = new Bundle();
		args.putString("titleText", titleText);
		args.putString("text", text);
		args.putString("button1Text", button1Text);
		args.putString("button2Text", button2Text);
		frag.setArguments(args);
		return frag;
	}
	
    public void setDialogListener(BiStateDialogInterface listener) {
    	mListener = listener;
    }
    
    public BiStateDialogInterface getDialogListener() {
    	return mListener;
    }
    
    @Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (mListener!=null){
			mListener.onDialgoCancel();
		}
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Texts are read from the arguments each time the dialog is built; getArguments is
        // non-null only for fragments made through newInstance.
        mTitleText = getArguments().getString("titleText");
        mText = getArguments().getString("text");
        mButton1Text = getArguments().getString("button1Text");
        mButton2Text = getArguments().getString("button2Text");
        @SuppressWarnings("all")
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(mText)
        .setCancelable(false)
        .setPositiveButton(mButton1Text, mOnButtonClickListener)
        .setNegativeButton(mButton2Text, mOnButtonClickListener);
        
        // TextUtils.isEmpty treats null and an empty string alike, so either leaves the dialog
        // without a title.
        if (!TextUtils.isEmpty(mTitleText)){
        	builder.setTitle(mTitleText);
        }
        return builder.create();
    }
    
    /**
     * Method names are spelled as they stand; implementers must match them exactly.
     */
    public interface BiStateDialogInterface{
    	public void onDialgoButtonClick(int which);
    	public void onDialgoCancel();
    }

   
    
}
