/*
 * Downloads SMS ticket groups with a smstickets request carrying the app language, building one
 * SmsTicketGroup per entry of the tickets array in response order. Any failure, network or
 * parsing, is returned as the result; getTickets runs the work on the calling thread and rethrows
 * it.
 */
package app.exceptions;

import android.os.AsyncTask;

import cz.dalretra.pubtran.domain.SmsTicketGroup;
import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.MapAnucStruct;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class SmsTicketLoader extends AsyncTask {

    private static ArrayList parseTickets(MapAnucStruct data) {

        AnucArray smsTickets = data.getArray("tickets");
        ArrayList tickets = new ArrayList();

        for (int i = 0; i < smsTickets.getLength(); ++i)
            tickets.add(new SmsTicketGroup(smsTickets.getStruct(i)));

        return tickets;
    }

    public ArrayList getTickets() throws Exception {
        Object result = doInBackground();

        if (result instanceof Exception)
            throw ((Exception) result);

        return (ArrayList) result;
    }

    @Override
    protected Object doInBackground(Object... voids) {
        try {
            HashMap params = new HashMap();

            String[] lang = new String[]{AppUtils.getLanguage()};

            params.put("lang", lang);
            MapAnucStruct data = ApiClient.post("smstickets", params);

            return parseTickets(data);
        } catch (Exception e) {
            e.printStackTrace();
            return e;
        }
    }
}
