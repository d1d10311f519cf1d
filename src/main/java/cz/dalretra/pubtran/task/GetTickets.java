/*
 * Fetches the SMS ticket groups through the parameterless "smstickets" backend call and wraps each
 * entry of the reply's "tickets" array in an SmsTicketGroup. hackDoInBackground runs the task on
 * the caller's thread: it returns the list, or rethrows the failure that doInBackground caught.
 */
package cz.dalretra.pubtran.task;

import android.os.AsyncTask;

import cz.dalretra.pubtran.domain.SmsTicketGroup;
import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.MapAnucStruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GetTickets extends AsyncTask<Void, Void, Object> {
    public ArrayList<SmsTicketGroup> hackDoInBackground() throws Exception {
        Object o = this.doInBackground();
        if (o instanceof Exception)
            throw (Exception)o;
        else
            return (ArrayList<SmsTicketGroup>)o;
    }

    @Override
    protected Object doInBackground(Void... voids) {
        try {
            // Any failure, whether in the call or in parsing, is returned as the result instead of
            // being thrown.
            return parseResponse(call());
        } catch (Exception e) {
            e.printStackTrace();
            return e;
        }
    }

    private static MapAnucStruct call() throws IOException {
        Map<String, Object> params = new HashMap<>();
        return Backend.call("smstickets", params);
    }

    private static ArrayList<SmsTicketGroup> parseResponse(MapAnucStruct result) {
        AnucArray ticketsResult = result.getArray("tickets");
        ArrayList<SmsTicketGroup> tickets = new ArrayList<>();
        for (int i = 0; i < ticketsResult.getLength(); ++i)
            tickets.add(new SmsTicketGroup(ticketsResult.getStruct(i)));
        return tickets;
    }
}
