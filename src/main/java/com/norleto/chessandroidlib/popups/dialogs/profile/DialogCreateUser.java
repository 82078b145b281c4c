/*
 * Lets the user pick an account name. Check sends a CREATE command with "ava" true to ask whether
 * the name is free. Create sends it with "ava" false and, when the link toggle is on, the Google
 * Games player id. Replies come back as CMD events in processEvent, which caches each name's
 * availability, updates the tick or cross icon and calls enableItems again. enableItems alone
 * decides which controls are enabled, from the 3–30 character rule and that cache.
 */
package com.norleto.chessandroidlib.popups.dialogs.profile;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.games.Player;
import com.velberel.element.common.Cmd;
import com.velberel.element.common.CmdType;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.ChessMng;
import com.norleto.chessandroidlib.events.InternalEvent;

import java.util.HashMap;
import java.util.Map;

public class DialogCreateUser extends DialogFbBaseTabFrag
{
	/**
	 * Caches availability answers from the server, keyed by the name the reply carries; entries
	 * are never removed during the dialog's life.
	 */
	private Map<String, Boolean> availabelName = new HashMap<String, Boolean>();
	private static final int NAME_LENGTH_MIN = 3;
	private static final int NAME_LENGTH_MAX = 30;
	/**
	 * Set only by showActivityIndicatorView; processEvent ignores CMD replies while this is false,
	 * so a reply counts only while a request is pending.
	 */
	private boolean indicatorShowing = false;

	@Override
	protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mainView = inflater.inflate(R.layout.dialog_user_create, container, false);

		mainView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				BasicActivity.hideKeyboard();
			}
		});

		EditText editText = (EditText) mainView.findViewById(R.id.accountEditText);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event)
			{
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					BasicActivity.hideKeyboard();
				}
				return false;
			}
		});

		editText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				// Every edit re-evaluates buttons and icon for the new text, so retyping a name
				// checked earlier brings back its cached icon.
				enableItems(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});

		Button checkButton = (Button) mainView.findViewById(R.id.checkButton);
		checkButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				BasicActivity.hideKeyboard();
				sendCreateRequest(false);
			}
		});

		Button createButton = (Button) mainView.findViewById(R.id.createButton);
		createButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				BasicActivity.hideKeyboard();
				sendCreateRequest(true);
			}
		});

		Player googlePlayer = BasicActivity.getInstance().getGooglePlayer();
		ToggleButton linktoggleButton = (ToggleButton) mainView.findViewById(R.id.linkToggleButton);
		// Only with a signed-in Google player is the toggle enabled and checked here; otherwise it
		// keeps the state the layout gives it.
		if (googlePlayer != null)
		{
			TextView textView = (TextView) mainView.findViewById(R.id.gcAccountDescTextView);
			textView.setText(googlePlayer.getDisplayName());
			textView.setTextColor(Color.parseColor("#6666aa"));
			linktoggleButton.setEnabled(true);
			linktoggleButton.setChecked(true);
		}
		enableItems(true);
		setSignAvailabel(null);
		showActivityIndicatorView(false);
		super.init(inflater, container, savedInstanceState);
	}

	@Override
	public String getName()
	{
		return BasicActivity.getResourceString(R.string.creat_user);
	}

	protected void showActivityIndicatorView(boolean show)
	{
		indicatorShowing = show;
		ProgressBar progressBar = (ProgressBar) mainView.findViewById(R.id.tabProgressBar);
		progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	private void enableItems(boolean enable)
	{
		Button checkButton = (Button) mainView.findViewById(R.id.checkButton);
		Button createButton = (Button) mainView.findViewById(R.id.createButton);
		EditText editText = (EditText) mainView.findViewById(R.id.accountEditText);
		// The trimmed text is used both for the length rule and as the cache key, matching what
		// sendCreateRequest sends.
		String name = editText.getText().toString().trim();
		editText.setEnabled(enable);
		// The icon appears only when the controls are enabled and the name has a cached answer;
		// otherwise it is hidden.
		setSignAvailabel(enable ? (availabelName.containsKey(name) ? availabelName.get(name) : null) : null);
		if (enable)
		{
			// For example, "ab" (2 characters) or a 31-character name disables both buttons, even
			// though the text field stays editable.
			if (name.length() < NAME_LENGTH_MIN || name.length() > NAME_LENGTH_MAX)
			{
				enable = false;
			}
		}
		checkButton.setEnabled(enable);
		createButton.setEnabled(enable);
		// Worked case: "bob" cached as taken leaves Check enabled and Create disabled, while an
		// unchecked "bob" enables both.
		if (enable)
		{
			// names already known to be taken cannot be created
			createButton.setEnabled(!availabelName.containsKey(name) || availabelName.get(name));
		}
	}

	private void setSignAvailabel(Boolean ava)
	{
		ImageView checkImageView = (ImageView) mainView.findViewById(R.id.checkImageView);
		if (ava == null)
		{
			// INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift as
			// answers arrive.
			checkImageView.setVisibility(View.INVISIBLE);
		}
		else
		{
			checkImageView.setImageResource(ava ? R.drawable.ok : R.drawable.bad);
			checkImageView.setVisibility(View.VISIBLE);
		}
	}

	private void sendCreateRequest(boolean create)
	{
		EditText editText = (EditText) mainView.findViewById(R.id.accountEditText);
		String name = editText.getText().toString().trim();
		// Out-of-range names are dropped silently, with no request and no spinner, as a second
		// guard behind the disabled buttons.
		if (name.length() >= NAME_LENGTH_MIN && name.length() <= NAME_LENGTH_MAX)
		{
			Cmd cmd = new Cmd(CmdType.CREATE);
			cmd.add("n", name);
			// processEvent matches replies by this same "prp" value, so the two must stay in step.
			cmd.add("prp", "r");
			// "ava" asks only for an availability check instead of creating the account
			cmd.add("ava", !create);
			if(create)
			{
				// The player id is sent only when creating, with the toggle checked and a Google
				// player present.
				if(((ToggleButton) mainView.findViewById(R.id.linkToggleButton)).isChecked())
				{
					Player player = BasicActivity.getInstance().getGooglePlayer();
					if(player != null)
					{
						cmd.add("gcid", player.getPlayerId());
					}
				}
			}
			ChessMng.getInstance().sendToServer(cmd);
			// Turning the spinner on is what makes processEvent accept the next matching reply.
			showActivityIndicatorView(true);
		}
	}

	@Override
	public boolean processEvent(InternalEvent ie)
	{
		// The superclass handles FB_CHANGED; its return value is ignored and this method always
		// reports true.
		super.processEvent(ie);
		switch (ie.eventType)
		{
		case CMD:
			if(indicatorShowing)
			{
				Cmd cmd = (Cmd)ie.object;
				// CMD events with any other "prp" value leave the spinner and controls untouched.
				if("r".equals(cmd.get("prp")))
				{
					showActivityIndicatorView(false);
					String name = (String)cmd.get("n");
					if(name != null)
					{
						// A reply without "ava" hides the icon and leaves the cache unchanged.
						Boolean ava = (Boolean)cmd.get("ava");
						setSignAvailabel(ava);
						if(ava != null)
						{
							availabelName.put(name,  ava);
						}
					}
					// Runs even when the reply has no name, so the controls are always refreshed
					// after a matching reply.
					enableItems(true);
				}
			}
			break;
		// A connection change hides the spinner, so a reply to a request sent earlier is then
		// ignored.
		case CONNECTION_STATE:
			enableItems(true);
			showActivityIndicatorView(false);
			break;
		default:
			break;
		}
		return true;
	}
}
