package lt.evvonor.instructor.api.method;

import h.b_2;
import h.q.d_2;
import h.q.l;

import lt.evvonor.instructor.data.Token;

public interface LoginApi {
    /**
     * Sends the credentials under the names username and password and yields a Token.
     */
    @l("auth") @d_2
    b_2<Token> login(@h.q.b_2("username") String username, @h.q.b_2("password") String password);
}
