/*
 * Sends a description field's text, converted by DescriptionText.store, to a callback whenever the
 * text is edited or a URL span is added, removed or moved. The binding is both a TextWatcher and a
 * span laid across the whole Editable, which is how it hears span events; NoCopySpan keeps it from
 * being copied along with the text.
 */
package com.welritia.app;

import android.text.Editable;
import android.text.NoCopySpan;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.widget.EditText;

import java.util.function.Consumer;

final class DescriptionDraftBinding implements TextWatcher, SpanWatcher, NoCopySpan {
    static void bind(EditText input, Consumer<String> changed) {
        DescriptionDraftBinding binding = new DescriptionDraftBinding(changed);
        input.addTextChangedListener(binding);
        // Attaching at once means link spans changed before the first edit are still reported.
        binding.observe(input.getText());
    }

    private final Consumer<String> changed;

    private DescriptionDraftBinding(Consumer<String> changed) {
        this.changed = changed;
    }

    private void observe(Editable text) {
        // Inclusive at both ends so that typing at either edge extends the span; setting the same
        // object again moves it rather than adding a second one.
        text.setSpan(this, 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable text) {
        // Stretches the span back over the full new length after each edit, for example when the
        // whole text is replaced, and only then reports the stored form.
        observe(text);
        changed.accept(DescriptionText.store(text));
    }

    @Override
    public void onSpanAdded(Spannable text, Object what, int start, int end) {
        // Only URL spans change the stored output; other spans are ignored, including this binding
        // when it attaches itself.
        if (what instanceof URLSpan) {
            changed.accept(DescriptionText.store(text));
        }
    }

    @Override
    public void onSpanRemoved(Spannable text, Object what, int start, int end) {
        if (what instanceof URLSpan) {
            changed.accept(DescriptionText.store(text));
        }
    }

    @Override
    public void onSpanChanged(Spannable text, Object what, int oldStart, int oldEnd, int newStart, int newEnd) {
        if (what instanceof URLSpan) {
            changed.accept(DescriptionText.store(text));
        }
    }
}
