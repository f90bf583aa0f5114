/*
 * Parses an authentication challenge into name/value parameters that subclasses look up by
 * case-insensitive name. It also chooses the charset for credentials: a request parameter wins,
 * then the constructor's charset, then a fixed default.
 */
package auth;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import k1.q_2;

import l1.o_2;

import n2.u_2;

/**
 * Authentication scheme whose challenge is parsed into name/value parameters,
 * stored with lower-cased names.
 */
public abstract class AbstractAuthScheme extends AuthSchemeBase {
    private final Map<String, String> challengeParams = new HashMap<>();
    private final Charset charset;

    /**
     * @param charset the default charset for credentials
     */
    public AbstractAuthScheme(final Charset charset) {
        super();
        this.charset = charset != null ? charset : k1.c_2.b;
    }

    @Override
    protected void processChallenge(
            final r2.d_2 buffer,
            final int pos, final int len) throws o_2 {
        final k1.f_2[] elements = n2.f_2.b.a(buffer, new u_2(pos, buffer.o()));
        // An empty challenge is rejected before clearing, so parameters from an earlier challenge
        // are kept.
        if (elements.length == 0)
            throw new o_2("Authentication challenge is empty");
        // Earlier parameters are dropped first. If a name appears twice, the later value wins.
        this.challengeParams.clear();
        for (final k1.f_2 element : elements) {
            this.challengeParams.put(element.getName().toLowerCase(Locale.ENGLISH), element.getValue());
        }
    }

    String getCredentialCharset(final q_2 request) {
        final String charset = (String) request.g().getParameter("http.auth.credential-charset");
        return charset != null ? charset : getCharset().name();
    }

    @Override
    public String c() {
        // Returns the realm parameter, or null if the challenge had none.
        return this.getParameter2("realm");
    }

    public Charset getCharset() {
        return this.charset;
    }

    public String getParameter2(final String name) {
        if (name == null)
            return null;
        // Lower-cased the same way as on storage, so "Realm" and "realm" find the same value.
        return this.challengeParams.get(name.toLowerCase(Locale.ENGLISH));
    }

    protected Map<String, String> getParameters() {
        return this.challengeParams;
    }
}
