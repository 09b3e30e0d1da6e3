/*
 * Gson TypeToken that captures HashMap<String, SuedtirolPassOAuth>, so the generic type survives
 * erasure; it also holds a FileAccess reference.
 */
package it.sad.sii.mypass.utils;

import com.google.gson.reflect.TypeToken;

import it.sad.sii.mypass.model.SuedtirolPassOAuth;

import java.util.HashMap;

final class SuedtirolPassOAuthMapToken
    extends TypeToken<HashMap<String, SuedtirolPassOAuth>>
{
    final FileAccess fileAccess;

    SuedtirolPassOAuthMapToken(FileAccess fileAccess)
    {
        super();
        this.fileAccess = fileAccess;
    }
}
