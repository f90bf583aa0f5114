/*
 * Hands out a new DefaultAuthScheme from either factory method, whatever context or host is given.
 */
package auth;

public class AuthSchemeFactory implements l1.d_2, l1.e_2 {

    @Override
    public l1.c_2 a(q2.e_2 httpContext) {
        return new DefaultAuthScheme();
    }

    @Override
    public l1.c_2 b(o2.e_2 host) {
        return new DefaultAuthScheme();
    }

}
