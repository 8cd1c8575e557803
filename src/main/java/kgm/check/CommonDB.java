package kgm.check;

import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the screens that use the database and work on one book, which comes in the extras
 * written by Common.put_extra_book.
 */
public class CommonDB extends Common
{
    DB     mdb;
    int    m_book;
    String m_booknm;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mdb = new DB(this);
        m_book = getIntent().getIntExtra("book", -1);
        m_booknm = nvl(getIntent().getStringExtra("booknm"));
    }

    /**
     * An Intent to cls carrying the current book.
     */
    public Intent get_book_intent(Class<?> cls)
    {
        Intent intent = new Intent(this, cls);
        put_extra_book(intent, m_book, m_booknm);
        return intent;
    }
}
