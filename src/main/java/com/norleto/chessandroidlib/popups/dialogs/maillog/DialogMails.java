/*
 * Lists incoming mail for the player in an inbox dialog. extractData hands the reply array to
 * extractAllMails, which turns each entry's embedded JSON string into a Mail row on tableData. If
 * any mail was read, it records the highest mail id in preferences, sets the new-mail count to
 * zero and sends INFO_NEW_MAIL.
 */
package com.norleto.chessandroidlib.popups.dialogs.maillog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.velberel.element.common.Cmd;
import com.velberel.net.client.ClientUser;
import com.norleto.chessandroidlib.R;
import com.norleto.chessandroidlib.coc.BasicActivity;
import com.norleto.chessandroidlib.coc.PreferenceMng;
import com.norleto.chessandroidlib.events.InternalEvent;
import com.norleto.chessandroidlib.events.InternalEventMng;
import com.norleto.chessandroidlib.games.AndroidGameMng;
import com.norleto.chessandroidlib.popups.dialogs.DialogBaseInfo;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DialogMails extends DialogBaseInfo<DialogBaseInfo.Mail> {

    public DialogMails() {
        super(new Mail(true));
    }

    @Override
    protected void init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.dialog_mails, container, false);
        // The view and the adapter are assigned before super.init is called.
        mainAdapter = new MailAdaptor(mainView.getContext(), tableData);
        super.init(inflater, container, savedInstanceState);
    }

    @Override
    public String getName() {
        return BasicActivity.getResourceString(R.string.inbox);
    }

    @Override
    public boolean extractData(Object jsonObject) {
        Log.v("TONY", "DialogMails extractData, jsonObject=" + jsonObject);

        // The reply is cast straight to JSONArray, and the method reports success on every call
        // that returns.
        extractAllMails((JSONArray)jsonObject);
        updateListView();
        return true;
    }

    protected void extractAllMails(JSONArray jaMails)
    {
        // Starting at -1 means the save-and-reset step below runs only if at least one entry had
        // "dt". Example: ids 12 and 15 store 15.
        Long latestMailId = -1L;
        for (Object extractCandidate : jaMails) {
            JSONObject dict = (JSONObject)extractCandidate;
            if (dict == null) continue;

            Long id = (Long)dict.get("i");
            String data = (String)dict.get("dt");   //  json string
            // The "dt" value holds its own JSON text, which is parsed separately. Entries without
            // it add no row and do not count toward the highest id.
            if (data == null) continue;

            JSONObject mailitem = Cmd.JSONParseDictionary(data);

            latestMailId = Math.max(latestMailId, id);

            Mail mail = new Mail();
            mail.fromUser = ClientUser.jsonParseData((JSONObject)mailitem.get("r"));
            mail.message = (String)mailitem.get("ml");
            mail.time = (Long)mailitem.get("tm");
            // Mails are appended; the list is not cleared first.
            tableData.add(mail);
        }

        if (latestMailId >= 0) {
            PreferenceMng.getInstance().save(PreferenceMng.PrefKey.LAST_MAIL_ID, latestMailId);
            AndroidGameMng.getInstance().setNewMailCount(0);
            InternalEventMng.getInstance().propagada(InternalEvent.EventType.INFO_NEW_MAIL);
        }
    }
}
