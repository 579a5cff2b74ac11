package com.bradetix.mind42.toolbar.mindmap;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.IconTextViewCustom;
import android.widget.TextView;

import com.bradetix.mind42.R;
import com.bradetix.mind42.kernel.M42Context;
import com.bradetix.mind42.kernel.event.MindMapEvent;
import com.bradetix.mind42.models.M42Node;
import com.bradetix.mind42.models.M42NodeAttributeLink;
import com.bradetix.mind42.models.M42NodeImage;
import com.bradetix.mind42.models.delta.M42Delta;
import com.bradetix.mind42.models.delta.M42DeltaFactory;
import com.bradetix.mind42.rendering.Viewport;
import com.bradetix.mind42.toolbar.ToolbarAction;
import com.bradetix.mind42.toolbar.ToolbarItem;
import com.bradetix.mind42.utils.M42NodeUtils;
import com.bradetix.mind42.utils.SystemUtils;

import java.util.HashMap;
import java.util.Map;

public class ToolbarItemNodeEdit extends ToolbarItem implements 
	TextView.OnEditorActionListener, View.OnClickListener, TextWatcher {
	private static final String TAG = "ToolbarItemNodeEdit";
	
	private EditText mEditText;
	private M42Node mNode;
	private NodeEditState mEditState;
	private ViewGroup mLayout;
	private Map<NodeEditState, NodeStateSelector> mSelectorMap;
	private ViewGroup mEditToolbar;
	
	
	// Selector Colors
	private static int COLOR_UNSELECTED;
	private static int COLOR_SELECTED;
	private static int COLOR_DISABLED;
	
	public ToolbarItemNodeEdit(ViewGroup editLayout, EditText editText) {
        final M42Context m42Ctx = M42Context.getInstance();
        
		// Init references
		mLayout = editLayout;
		mEditText = editText;
		mEditText.addTextChangedListener(this);
		mEditText.setOnEditorActionListener(this);
		mEditToolbar = (ViewGroup) mLayout.findViewById(R.id.toolbar);
		
		
		// Load selector colors
		COLOR_UNSELECTED = m42Ctx.getContext().getResources().getColor(R.color.node_edit_icon_unselected);
		COLOR_SELECTED = m42Ctx.getContext().getResources().getColor(R.color.node_edit_icon_selected);
		COLOR_DISABLED = m42Ctx.getContext().getResources().getColor(R.color.node_edit_icon_disabled);
		
		// Init Node Selector
		mSelectorMap = new HashMap<NodeEditState, NodeStateSelector>();
		// All three states must be present in the map, because later code looks up the current
		// state's selector without a null check.
		mSelectorMap.put(NodeEditState.TEXT, 
				new NodeStateTextSelector( (IconTextViewCustom) mEditToolbar.findViewById(R.id.textSelector)));
		mSelectorMap.put(NodeEditState.LINK, 
				new NodeStateLinkSelector( (IconTextViewCustom) mEditToolbar.findViewById(R.id.linkSelector)));
		mSelectorMap.put(NodeEditState.IMAGE, 
				new NodeStateImageSelector( (IconTextViewCustom) mEditToolbar.findViewById(R.id.imageSelector)));
		
		for(NodeStateSelector selector : mSelectorMap.values()) {
			selector.selector.setOnClickListener(this);
		}
	}


	@Override
	public void doAction() {
        final M42Context m42Ctx = M42Context.getInstance();
        
		// The selectors' load() reads mNode, so it must be set before the loop below.
		mNode = m42Ctx.selectedNode;
		
		if(mNode != null) {
            if(!m42Ctx.isNodeSelected()) {
                Log.w(TAG, "Undefined selected node / parent node, cannot edit node");
                return;
            }
            
			// Load values from the selected node
			for(NodeStateSelector selector : mSelectorMap.values()) {
				selector.load();
				selector.isDirty = false;
			}
			
			// Init states
			mEditState = NodeEditState.TEXT;
			
			// Shift the node up by a quarter of the screen height
			final float translateY = m42Ctx.viewport.screenSize.y / -4.0F;
				
				// Notify the start of the node edition
				m42Ctx.sendMindmapEvent(MindMapEvent.EVENT_EDIT_STARTED, mNode);
				
				// Center and zoom on node
				m42Ctx.viewport.centerOnNode(mNode, 0, translateY, true, new Viewport.M42AnimationListener() {

					// This runs only after the centering animation ends. Until then toolbarAction
					// is not EDIT_TEXT, so cancelAction() ignores a cancel.
					@Override
					public void onAnimationFinished(int status) {
						// Set default value to the ET, and Open keyboard
						mEditText.setText(mSelectorMap.get(mEditState).currentValue);

						// Get Focus on the edit text
						mEditText.requestFocus();
						
						// Show edit toolbar
						setToolbarVisibility(View.VISIBLE);
						
						// Show keyboard automatically
						InputMethodManager imm = (InputMethodManager)mEditText.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
						
						// Update the toolbarAction (edit text)
						m42Ctx.toolbarAction = ToolbarAction.EDIT_TEXT;

						// Init. the selector / state
						updateEditState(mEditState);	

					}

				});

		}
	}

	/**
	 * Stores the edit text into the current state's selector before switching, then loads the new
	 * state's value, input type and hint into the edit text.
	 */
	private void updateEditState(NodeEditState newState) {
        final M42Context m42Ctx = M42Context.getInstance();
        final M42Node currentSelectedNode = m42Ctx.selectedNode;
        
		// The edit toolbar may be missing from the layout
		int toolbarVisibility = View.VISIBLE;
		if(mEditToolbar == null) {
			String errorMsg = String.format("Hotfix applied (mEditToolbar != null -> %b) ", mEditToolbar != null);
			SystemUtils.logOnCrashlytics(errorMsg);
			
			return;
		}
		
        if(currentSelectedNode == null) {
            toolbarVisibility = View.VISIBLE;
        } else if(currentSelectedNode.isRoot()) {
			// ROOT
			toolbarVisibility = View.GONE;
		}
		
        // Store current value
        mSelectorMap.get(mEditState).storeValue(mEditText.getText().toString());
        
        // Update state
		mEditState = newState;
		
		// Update value
		mEditToolbar.setVisibility(toolbarVisibility);
		
		// Unselected by default
		for(NodeStateSelector selector : mSelectorMap.values()) {
			selector.setSelected(false);
		}
		
		// Update selector
		NodeStateSelector selector = mSelectorMap.get(mEditState);
		selector.setSelected(true);
		
		// Update config
		mEditText.setRawInputType(selector.inputType);
		mEditText.setText(selector.currentValue);
		mEditText.setHint(selector.hintId);
		mEditText.selectAll();
	}


	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning false lets the editor still apply its default handling for the action.
		if(actionId == EditorInfo.IME_ACTION_DONE) {
			// Trigger save
			saveAction(false);
		}
		return false;
	}

	/**
	 * Writes every selector's value into the node, sends one update delta and ends the edition.
	 * The model changes happen under the context lock, and the keyboard is handled after
	 * unlocking.
	 */
	public void saveAction(boolean shouldHideIme) {
        final M42Context m42Ctx = M42Context.getInstance();
        m42Ctx.lock();
		boolean dirty = false;
		
		// An empty name is replaced with the default new-node string only when the keyboard is to
		// be hidden and the text state is active.
		if(shouldHideIme) {
			// If the editText is empty, setText to (new node)
			if(mEditState.equals(NodeEditState.TEXT) && TextUtils.isEmpty(mEditText.getText().toString()))
				mEditText.setText(R.string.new_node);
		}
		
		// Store current value
		mSelectorMap.get(mEditState).storeValue(mEditText.getText().toString());
		
		// Save data
		for(NodeStateSelector selector : mSelectorMap.values()) {
			// dirty becomes true if any selector received a different value since load. isDirty
			// itself is reset when the next edition loads.
			selector.save();
			dirty |= selector.isDirty;
		}
		
		// Build the delta
		M42Delta delta = M42DeltaFactory.buildDeltaUpdate(mNode);
		
		// Store and notify the change to the server
		m42Ctx.sendUpdateDelta(delta);
		
		// Update View
		M42NodeUtils.updateLayout();
		
		// Hide edit toolbar
		setToolbarVisibility(View.GONE);
		
		// Unlock the action
		m42Ctx.toolbarAction = ToolbarAction.NONE;
		
		// Notify the end of the node edition
		m42Ctx.sendMindmapEvent(MindMapEvent.EVENT_EDIT_FINISHED, mNode);
		
		// Root node changed: send an extra event
		if(mNode.isRoot() && dirty) {
			// The extra event is sent only for the root node, and only when some value changed.
			m42Ctx.sendMindmapEvent(MindMapEvent.EVENT_MINDMAP_DIRTY, mNode);
		}
		
		m42Ctx.unlock();
		
		// Keyboard
		if(shouldHideIme) {
			InputMethodManager imm = (InputMethodManager)mEditText.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE); 
		
			if(imm.isActive())	// True if the input method is active
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
		
		// Kill active node
		mNode = null;
	}

	@Override
	public void cancelAction() {
        final M42Context m42Ctx = M42Context.getInstance();
        
		// Only an edition whose centering animation has finished, setting toolbarAction to
		// EDIT_TEXT, can be cancelled.
		if(m42Ctx.toolbarAction != ToolbarAction.EDIT_TEXT) {
			Log.w(TAG, String.format("ToolbarAction is %d, not EDIT_TEXT. Cannot cancel action !", m42Ctx.toolbarAction));
			return;
		}
		
		// Hide edit toolbar
		setToolbarVisibility(View.GONE);
		
		// Keyboard
		InputMethodManager imm = (InputMethodManager)mEditText.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE); 
	
		if(imm.isActive())	// True if the input method is active
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		
		// Update value
		m42Ctx.lock();
		// Text is written to the node while typing, so cancel() must restore oldValue for every
		// state, not just drop the edit.
		if(mNode != null) {
			for(NodeStateSelector selector : mSelectorMap.values()) {
				selector.cancel();
			}
		}
		
		// Batch: view
		M42NodeUtils.updateLayout();
				
		// Notify the end of the node edition
		m42Ctx.sendMindmapEvent(MindMapEvent.EVENT_EDIT_FINISHED, mNode);
		
		m42Ctx.unlock();
		// Kill active node
		mNode = null;
	}
	
	private void setToolbarVisibility(final int visibility) {
		float alpha = visibility == View.VISIBLE ? 1 : 0;
		// Visible while it fades; the requested visibility applies once the fade ends.
		mLayout.setVisibility(View.VISIBLE);
		mLayout.animate().alpha(alpha).setDuration(200L).withEndAction(() -> mLayout.setVisibility(visibility));
	}
	

	
	/**
	 * Holds one editable value per state. oldValue is the node's value at load time, and
	 * currentValue is the value being edited.
	 */
	private abstract class NodeStateSelector {
		public int inputType;
		public int hintId;
		
		public String currentValue;
		public String oldValue;
		public boolean isDirty;
		
		public NodeEditState state;
		public IconTextViewCustom selector;

		private boolean mIsEnabled;
		
		protected NodeStateSelector(IconTextViewCustom selector, NodeEditState state) {
			this.selector = selector;
			this.state = state;
			
			// Base input flags; each subclass adds its own flag on top.
			this.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			setEnabled(true);
			setSelected(false);
		}
		
		/***
		 * Set the current value in the class instance.
		 * WARNING: do not overwrite oldValue
		 * 
		 * @param value the new current value
		 */
		public void storeValue(String value) {
			// Marks the selector dirty only on a real change, so storing the same value leaves
			// isDirty as it was.
			if(!value.equals(this.currentValue)) {
				this.currentValue = value;
				this.isDirty = true;				
			}
		}
		
		/***
		 * Load values into the class instance.
		 * WARNING: you also need to init. oldValue
		 */
		public abstract void load();
		
		/***
		 * Save the selected node state.
		 * 
		 */
		public abstract void save();
		
		/***
		 * Set the state of the selector
		 * 
		 * @param isSelected if true, change the selector color according to its state
		 */
		public void setSelected(boolean isSelected) {
			// A disabled selector keeps its disabled color whatever the selection.
			if(mIsEnabled) {
				int color = isSelected ? COLOR_SELECTED : COLOR_UNSELECTED;
				this.selector.setTextColor(color);			
			}
		}
		
		/***
		 * Enable or disable the selector
		 * 
		 * @param isEnabled if false, the selector gets the disabled color
		 */
		public void setEnabled(boolean isEnabled) {
			mIsEnabled = isEnabled;
			if(!isEnabled) {
				this.selector.setTextColor(COLOR_DISABLED);
			} else {
				setSelected(false);
			}
		}
		
		
		/***
		 * Cancel the last data stored (revert changes - reset to oldValue)
		 * 
		 */
		public abstract void cancel();
	}
	
	private class NodeStateTextSelector extends NodeStateSelector {
		public NodeStateTextSelector(IconTextViewCustom selector) {
			super(selector, NodeEditState.TEXT);
			this.inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		}

		@Override
		public void load() {
			if(mNode != null) {
				oldValue = mNode.attributes.text;
				hintId = R.string.hint_node_name;
				currentValue = oldValue;
			}
		}
		
		@Override
		public void save() {
			if(null != mNode) {
				mNode.attributes.text = currentValue;
			}			
		}

		@Override
		public void cancel() {
			if(mNode != null) {
				mNode.attributes.text = oldValue;
			}			
		}
	}
	
	private class NodeStateLinkSelector extends NodeStateSelector {
		public NodeStateLinkSelector(IconTextViewCustom selector) {
			super(selector, NodeEditState.LINK);
			this.inputType |= InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT;
		}

		@Override
		public void load() {
			if(mNode != null) {
				oldValue = mNode.attributes.hasLink() ? mNode.attributes.links.url : "";
				hintId = R.string.hint_link;
				currentValue = oldValue;
			}
		}
		
		@Override
		public void save() {
			// With no existing link and an empty value nothing is created, so an untouched node
			// gets no link object.
			if(null != mNode && (mNode.attributes.hasLink() || !TextUtils.isEmpty(currentValue))) {
				if(!mNode.attributes.hasLink()) {
					mNode.attributes.links = new M42NodeAttributeLink();
				}
				
				mNode.attributes.links.url = currentValue;
			}						
		}

		@Override
		public void cancel() {
			if(mNode != null && (mNode.attributes.hasLink() || !TextUtils.isEmpty(oldValue))) {
				mNode.attributes.links.url = oldValue;
			}
		}
	}
	
	private class NodeStateImageSelector extends NodeStateSelector {
		public NodeStateImageSelector(IconTextViewCustom selector) {
			super(selector, NodeEditState.IMAGE);
			this.inputType |= InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT;
		}

		@Override
		public void load() {
			if(mNode != null) {
				oldValue = mNode.attributes.hasImage() ? mNode.attributes.image.src : "";
				hintId = R.string.hint_image;
				currentValue = oldValue;
			}
		}

		@Override
		public void save() {
			if(null != mNode && (mNode.attributes.hasImage() || !TextUtils.isEmpty(currentValue))) {
				M42NodeImage img = mNode.attributes.image;
				
				if(null == img) {
					img = new M42NodeImage();
				}
				
				// The node type becomes image only for a non-empty source. Clearing the source
				// leaves the type as it is.
				if(!TextUtils.isEmpty(currentValue)) {
					mNode.attributes.type = M42Node.TYPE_IMAGE;
				}
				img.src = currentValue;
				mNode.attributes.image = img;
			}				
		}

		@Override
		public void cancel() {
			if(mNode != null && (mNode.attributes.hasImage() || !TextUtils.isEmpty(oldValue))) {
				mNode.attributes.image.src = oldValue;
			}		
		}
	}

	
	public static enum NodeEditState {
		TEXT,
		LINK,
		IMAGE
	}
	

	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Do nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Do nothing
	}

	/**
	 * Only the text state mirrors keystrokes into the node, so the map redraws while typing. Link
	 * and image values reach the node only through save().
	 */
	@Override
	public void afterTextChanged(Editable s) {
		final String text = s.toString();
		
		// Update the model
		if(mEditState == NodeEditState.TEXT) {
		    final M42Context m42Ctx = M42Context.getInstance();
		    m42Ctx.lock();
	           
            // Log instead of crashing when the node or its attributes are missing
            if(mNode == null || mNode.attributes == null) {
                String errorMsg;
                if(mNode != null) {
                    errorMsg = String.format("Hotfix applied (mNode != null -> %b) (mNode.attributes != null -> %b) ", mNode != null, mNode.attributes != null);
                } else {
                    errorMsg = String.format("Hotfix applied (mNode != null -> %b)", mNode != null);
                }
                SystemUtils.logOnCrashlytics(errorMsg);
            } else {
		        mNode.attributes.text = text;
                M42NodeUtils.updateLayout();
            }
	        m42Ctx.unlock();
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.textSelector:
				// Text
				updateEditState(NodeEditState.TEXT);
				break;
			case R.id.linkSelector:
				// Link
				updateEditState(NodeEditState.LINK);
				break;
			case R.id.imageSelector:
				// Image
				updateEditState(NodeEditState.IMAGE);
				break;
			default:
				break;
		}
	}


}
