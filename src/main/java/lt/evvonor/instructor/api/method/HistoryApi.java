package lt.evvonor.instructor.api.method;

import h.b_2;
import h.q.d_2;
import h.q.h_2;
import h.q.l;

import java.util.Date;
import java.util.List;

import lt.evvonor.instructor.data.Ride;
import lt.evvonor.instructor.data.Token;

public interface HistoryApi {
    /**
     * Requests rides between dateFrom and dateTo. The token is sent under the Authorization name.
     */
    @d_2
    @l("get_history")
    b_2<List<Ride>> getHistory(@h_2("Authorization") Token token,
                               @h.q.b_2("date_from") Date dateFrom,
                               @h.q.b_2("date_to") Date dateTo);
}
