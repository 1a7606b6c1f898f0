/*
 * Binds reminder file names to list cards. Each card shows a formatted time, a voice or text icon,
 * an optional text preview and a marker for items in listWithoutAction; when showPanRepeat is set
 * it also shows a readable repeat rule. onBindViewHolder renders the rule from
 * FunctionClass.retRepeatSTR and uses getCorrectForm for the plural forms of counts. Button taps
 * go to the OnCustomItemClickListener, and most of them also clear the item's marker through
 * removeListItem and paint the card as selected. dataList and listWithoutAction are the caller's
 * lists, held by reference and refilled in place by upDateAll.
 */
package ru.fenrivel.remind_task;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

public class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.CustomViewHolder> {
    private final ArrayList<String> dataList;
    private final OnCustomItemClickListener listener;
    private final FunctionClass functionClass;
    /**
     * Folder from which text items are read; upDateAll replaces it.
     */
    private String pathFile;
    /**
     * Names of the items shown with the imWithoutAction marker; an entry is removed as soon as the
     * user interacts with its card.
     */
    private final ArrayList<String> listWithoutAction;
    private final boolean showPanRepeat;
    private final Context context;

    public CustomAdapter(Context context, String pathFile, FunctionClass functionClass,
                         ArrayList<String> dataList, ArrayList<String> listWithoutAction,
                         boolean showPanRepeat, OnCustomItemClickListener listener) {
        this.dataList = dataList;
        this.listener = listener;
        this.functionClass = functionClass;
        this.showPanRepeat = showPanRepeat;
        this.context = context;
        this.pathFile = pathFile;
        this.listWithoutAction = listWithoutAction;

    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        public TextView textTime;
        public RelativeLayout itemContainer;
        public ImageButton but_rep,but_change;
        public ImageView but_del, whatFile, imWithoutAction;
        public TextView info_Repeat, text_preview;
        public LinearLayout liner_Repeat;

        public CustomViewHolder(View itemView) {
            super(itemView);
            itemContainer = itemView.findViewById(R.id.item_container);
            but_rep = itemView.findViewById(R.id.card_repeat);
            but_change = itemView.findViewById(R.id.card_change);
            but_del = itemView.findViewById(R.id.card_delete);
            textTime = itemView.findViewById(R.id.card_datetime);
            info_Repeat = itemView.findViewById(R.id.info_repeat);
            liner_Repeat = itemView.findViewById(R.id.liner_repeat);
            text_preview = itemView.findViewById(R.id.card_textalarm);
            whatFile = itemView.findViewById(R.id.card_demon_alarm);
            imWithoutAction = itemView.findViewById(R.id.im_without_action);
        }
    }
    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.model_list_card, parent, false);
        return new CustomViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        // The background and marker are reset first because the holder may be recycled from a card
        // that was selected or marked.
        holder.itemContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.frame_gradient_shape));
        holder.imWithoutAction.setVisibility(View.INVISIBLE);
        String currentItem = dataList.get(position);
        boolean playList = true;
        String realTime = functionClass.retFormatStr(currentItem);
        holder.textTime.setText(realTime);
        // The extension runs from the last dot, so "a.b.txt" gives ".txt"; only .3gpp and .txt
        // change the icon, and any other extension leaves playList true.
        String fileFormat = currentItem.substring(currentItem.lastIndexOf("."));
        if (fileFormat.equals(".3gpp")) {
            holder.whatFile.setImageResource(R.drawable.baseline_voice_small);
            holder.text_preview.setVisibility(View.INVISIBLE);
            playList = true;
        } else if (fileFormat.equals(".txt")) {
            holder.text_preview.setVisibility(View.VISIBLE);
            holder.whatFile.setImageResource(R.drawable.text_assignment_24);
            // The preview reads the whole text file on every bind.
            String fullPath = pathFile + File.separator + currentItem;
            String demonText = functionClass.loadText(fullPath);
            holder.text_preview.setText(demonText);
            playList = false;
        }
        if (listWithoutAction.contains(currentItem)) holder.imWithoutAction.setVisibility(View.VISIBLE);
        if (showPanRepeat) {
            String repeatText;
            String repeatStr = functionClass.retRepeatSTR(currentItem);
            // Codes that start with t, d, w or m are intervals; anything else is a fixed code or
            // an eight-character weekday mask.
            char firstChar = repeatStr.charAt(0);
            if (firstChar == 't' || firstChar == 'd' || firstChar == 'w' || firstChar == 'm') {
                String baseText = context.getString(R.string._through);
                if (firstChar == 't') {
                    // For "t0130" the hours are "01" and the minutes "30", so a t code needs at
                    // least five characters.
                    String hours = repeatStr.substring(1, 3);
                    String minutes = repeatStr.substring(3, 5);
                    repeatText = baseText + " " + hours + context.getString(R.string._hour) + " "
                            + minutes + context.getString(R.string._minut);
                } else {
                    String suffix = "";
                    // Everything after the letter must parse as an integer; for example "w2" gives
                    // getWeekText(2).
                    int number = Integer.parseInt(repeatStr.substring(1));
                    switch (firstChar) {
                        case 'd': suffix = getDayText(number); break;
                        case 'w': suffix = getWeekText(number); break;
                        case 'm': suffix = getMonthText(number); break;
                    }
                    repeatText = context.getString(R.string._every) + " " + suffix;
                }
            } else {
                switch (repeatStr) {
                    case "0": repeatText = context.getString(R.string.one_time); break;
                    case "1": repeatText = context.getString(R.string.month_rep); break;
                    case "12": repeatText = context.getString(R.string.year_rep); break;
                    case "01111111": repeatText = context.getString(R.string.daily_rep); break;
                    default:
                        repeatText = context.getString(R.string.one_time);
                        // Index 0 of the mask is never shown. Indexes 2 to 7 give d1 to d6, and
                        // index 1 gives d7 last, so "00100011" yields d1, d5 and d6, and
                        // "01000000" yields only d7. Masks of any other length fall back to
                        // one_time.
                        if (repeatStr.length() == 8) {
                            repeatText = "";
                            char[] weekDays = repeatStr.toCharArray();
                            repeatText += weekDays[2] == '1' ? context.getString(R.string.d1) + " " : "";
                            repeatText += weekDays[3] == '1' ? context.getString(R.string.d2) + " " : "";
                            repeatText += weekDays[4] == '1' ? context.getString(R.string.d3) + " " : "";
                            repeatText += weekDays[5] == '1' ? context.getString(R.string.d4) + " " : "";
                            repeatText += weekDays[6] == '1' ? context.getString(R.string.d5) + " " : "";
                            repeatText += weekDays[7] == '1' ? context.getString(R.string.d6) + " " : "";
                            repeatText += weekDays[1] == '1' ? context.getString(R.string.d7) : "";
                        }
                        break;
                }
            }
            holder.info_Repeat.setText(repeatText);
            holder.liner_Repeat.setVisibility(View.VISIBLE);
        }

        // The lambdas capture position and currentItem as they were at bind time.
        holder.but_rep.setOnClickListener(v -> {
            if (listener != null) {
                listener.onRepeatClick(position, currentItem);
                repaintItem(holder.itemContainer,currentItem);
            }
        });
        // The marker is cleared before the listener runs, and the card is not repainted as
        // selected.
        holder.but_change.setOnClickListener(v -> {
            if (listener != null) {
                removeListItem(currentItem);
                listener.onChangeClick(position,currentItem);
            }
        });
        holder.but_del.setOnClickListener(v -> {
            if (listener != null) {
                // Delete reports the displayed formatted time rather than the raw file name.
                listener.onDeleteClick(position, holder.textTime.getText().toString());
                repaintItem(holder.itemContainer,currentItem);
            }
        });
        boolean finalPlayList = playList;
        holder.itemContainer.setOnClickListener(v -> {
            if (listener != null) {
                // Like delete, this passes the formatted time, together with whether the item is
                // audio (true) or text (false).
                listener.onItemAlarmClick(position, holder.textTime.getText().toString(), finalPlayList);
                repaintItem(holder.itemContainer,currentItem);
            }
        });
    }

    /**
     * Removes the item from listWithoutAction, deletes its completed key through
     * NotificationHelper and reports the new count; an item that is not in the list changes
     * nothing.
     */
    private void removeListItem(String currentItem){
        if (listWithoutAction.size() != 0 && listWithoutAction.contains(currentItem)) {
            listWithoutAction.remove(currentItem);
            NotificationHelper.deleteKeyCompleted(context, currentItem);
            listener.onUpdateCountWA(listWithoutAction.size());
        }
    }

    /**
     * The selected background stays until the card is bound again, when onBindViewHolder resets
     * it.
     */
    private void repaintItem( RelativeLayout rLay,String currentItem){
        removeListItem(currentItem);
        rLay.setBackground(ContextCompat.getDrawable(context, R.drawable.frame_gradient_select));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public interface OnCustomItemClickListener {
        void onItemAlarmClick(int position, String dateTime, boolean playList);

        void onDeleteClick(int position, String dateTime);

        void onRepeatClick(int position, String item);

        void onChangeClick(int position, String item);

        void onUpdateCountWA(int listSize);
    }

    /**
     * Clears and refills the held lists in place, so the caller's lists change too. Passing
     * dataList itself as listWithAction leaves it empty, because it is cleared before the copy.
     * Nothing here notifies the RecyclerView; the caller is left to do that.
     */
    public void upDateAll(String pathFile, ArrayList<String> listWithAction, ArrayList<String> listWithoutAction) {
        this.dataList.clear();
        this.dataList.addAll(listWithAction);
        this.pathFile = pathFile;
        this.listWithoutAction.clear();
        this.listWithoutAction.addAll(listWithoutAction);
    }

    /**
     * Picks one of three plural forms from the last one and two digits. 1, 21 and 101 take form1;
     * 2 to 4, 22 and 34 take form2; 0, 5 to 20 and 25 take form3, and 11 to 14 fall to form3
     * because nn lies between 10 and 19.
     */
    private String getCorrectForm(int number, String form1, String form2, String form3) {
        int n = number % 10;
        int nn = number % 100;
        if (n == 1 && nn != 11) return number+" "+form1;
        if (n >= 2 && n <= 4 && (nn < 10 || nn >= 20)) return number+" "+form2;
        return number+" "+form3;
    }

    String getDayText(int days) {
        return getCorrectForm(days,  context.getString(R.string._day1), context.getString(R.string._day2), context.getString(R.string._day3));
    }

    String getWeekText(int weeks) {
        return getCorrectForm(weeks,  context.getString(R.string._week1), context.getString(R.string._week2), context.getString(R.string._week3));
    }

    String getMonthText(int months) {
        return getCorrectForm(months, context.getString(R.string._month1), context.getString(R.string._month2), context.getString(R.string._month3));
    }

}
