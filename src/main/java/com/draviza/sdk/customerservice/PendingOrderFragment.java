/*
 * Shows a list of stored payments, one row each with the order number, product name and time. The
 * rows are rebuilt from AccountStore every time the fragment resumes, and a missing value shows as
 * a dash.
 */
package com.draviza.sdk.customerservice;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.draviza.sdk.R;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.util.AccountStore;
import com.draviza.sdk.util.DateUtil;

/**
 * 待处理订单：列出本地保存、尚未被后台确认的支付（订单号、商品名、时间）。
 */
public class PendingOrderFragment extends Fragment {
    private OrderAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bbg_fragment_cs_pending_order, container, false);
        ListView listView = view.findViewById(R.id.cs_pending_list);
        // The ListView switches to this view by itself whenever the adapter has no rows, so no
        // code here toggles it.
        listView.setEmptyView(view.findViewById(R.id.cs_pending_empty));
        adapter = new OrderAdapter(inflater.getContext());
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read every time: DraviZaService removes an order once the backend confirms it.
        adapter.clear();
        // Clearing first keeps orders that are already shown from appearing twice, and addAll then
        // loads the current stored list.
        adapter.addAll(AccountStore.getPendingOrders(requireContext()));
    }

    private static class OrderAdapter extends ArrayAdapter<PaymentResult> {

        OrderAdapter(Context context) {
            // The layout id here is only the ArrayAdapter default, because getView inflates each
            // row itself.
            super(context, R.layout.bbg_fragment_cs_pending_order_item);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A row recycled by the ListView is reused; otherwise one is inflated with
            // attachToRoot false, because the ListView adds the row itself.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.bbg_fragment_cs_pending_order_item, parent, false);
            PaymentResult order = getItem(position);
            ((TextView) view.findViewById(R.id.cs_order_num)).setText(
                    getContext().getString(R.string.bbg_cs_order_num, textOrDash(order.getOrderNum())));
            ((TextView) view.findViewById(R.id.cs_order_product)).setText(
                    getContext().getString(R.string.bbg_cs_order_product, textOrDash(order.getProductName())));
            ((TextView) view.findViewById(R.id.cs_order_time)).setText(
                    getContext().getString(R.string.bbg_cs_order_time, orderTime(order)));
            return view;
        }

        /**
         * The purchase date text when there is one, else the numeric pay time.
         */
        private static String orderTime(PaymentResult order) {
            // Example: an empty purchase date and a pay time of 0 give "-", and a set purchase
            // date wins over any pay time.
            if (!TextUtils.isEmpty(order.getPurchaseDate())) {
                return order.getPurchaseDate();
            }
            // A pay time of 0 or below counts as absent.
            if (order.getPayTime() > 0) {
                return DateUtil.format(order.getPayTime(), "yyyy-MM-dd HH:mm:ss");
            }
            return "-";
        }

        private static String textOrDash(String text) {
            // Null and empty text both give a dash.
            return TextUtils.isEmpty(text) ? "-" : text;
        }
    }
}
