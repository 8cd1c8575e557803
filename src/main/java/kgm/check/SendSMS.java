/*
 * Splits the phone numbers passed in the intent into batches of 20 and lists one row per batch,
 * each with a button that sends the edited message to that batch. The adapter's send array records
 * which batches were sent so their rows stay highlighted, and it is saved and restored together
 * with the message text and scroll position. A button click goes back to the activity's send_sms,
 * which reads the message from the text field at that moment.
 */
package kgm.check;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

public class SendSMS extends Common
{
    SendSMSAdap adap;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sendsms);
        EditText msg = (EditText) findViewById(R.id.msg);
        ListView lv = (ListView) findViewById(R.id.list);
        adap = new SendSMSAdap(get_Inflater(),
                getIntent().getStringArrayExtra("phone"), this);
        if (savedInstanceState == null)
            msg.setText(getIntent().getStringExtra("msg"));
        else
        {
            msg.setText(savedInstanceState.getString("msg"));
            adap.ins(savedInstanceState.getBooleanArray("send"));
        }
        lv.setAdapter(adap);
        if (savedInstanceState != null)
            list_select(lv, savedInstanceState.getInt("list_pos"));
    }

    @Override
    public void onSaveInstanceState(Bundle ss)
    {
        super.onSaveInstanceState(ss);
        ss.putString("msg", ((EditText) findViewById(R.id.msg)).getText().toString());
        ss.putBooleanArray("send", adap.outs());
        ss.putInt("list_pos", ((ListView) findViewById(R.id.list)).getFirstVisiblePosition());
    }

    public void send_sms(String[] phone)
    {
        super.send_sms(phone, ((EditText) findViewById(R.id.msg)).getText().toString());
    }

    class SendSMSAdap extends BaseAdapter
    {
        LayoutInflater Inflater;
        String[] phone;
        SendSMS act;
        /**
         * One flag per batch, indexed by row position.
         */
        boolean[] send;

        public SendSMSAdap(LayoutInflater Inflater, String[] phone, SendSMS act)
        {
            this.Inflater = Inflater;
            this.phone = phone;
            this.act = act;
            // getCount reads phone, so phone must be assigned before this line.
            this.send = new boolean[getCount()];
            for (int i = 0; i < this.send.length; i++)
                this.send[i] = false;
        }

        @Override
        public int getCount()
        {
            // Rounds up: 45 numbers give 45/20 = 2 plus 1 for the remaining 5, so 3 rows.
            return phone.length / 20 + (phone.length % 20 == 0 ? 0 : 1);
        }

        @Override
        public String getItem(int position)
        {
            return "";
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
                convertView = Inflater.inflate(R.layout.row_btn, parent, false);
            TextView txt = (TextView) convertView.findViewById(R.id.txt);
            int start = position * 20;
            int end = end(position);
            // The shown range is 1-based and inclusive: row 2 of 45 numbers reads 41~45 and its
            // button counts 5 messages.
            txt.setText((start + 1) + "~" + end(position));
            convertView.setBackgroundColor(send[position] ? convertView.getResources().getColor(R.color.list_selector) : 0);

            Button btn = (Button) convertView.findViewById(R.id.btn);
            btn.setText(String.format(s(R.string.messagings), end - start));
            btn.setOnClickListener(new Button.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The row is marked before sending, and notifyDataSetChanged repaints it with
                    // the highlight colour.
                    send[position] = true;
                    notifyDataSetChanged();
                    // Copies the slice from position*20 up to end(position), so each click sends
                    // at most 20 numbers.
                    String[] to = new String[end(position) - position * 20];
                    for (int i = 0; i < to.length; i++)
                        to[i] = phone[position * 20 + i];
                    act.send_sms(to);
                }
            });
            return convertView;
        }

        private int end(int position)
        {
            // Caps the batch end at the list length, so only the last row can hold fewer than 20.
            int end = (position + 1) * 20;
            if (end >= phone.length)
                end = phone.length;
            return end;
        }

        public boolean[] outs()
        {
            return send;
        }

        public void ins(boolean[] send)
        {
            this.send = send;
        }
    }
}
