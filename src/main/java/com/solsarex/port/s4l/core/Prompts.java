package com.solsarex.port.s4l.core;

import android.util.Log;

/**
 * Os diálogos do S4L (confirmar, escolher, avisar, progresso). Quem
 * implementa decide como desenhá-los.
 */
public interface Prompts {

    /** Resposta a um {@link #choose}. */
    interface Choice {
        /** A opção {@code index} foi escolhida. */
        void picked(int index);
    }

    /** Progresso aberto por {@link #progress}: fechado com {@code dismiss()}. */
    interface Progress {
        /** Fecha o progresso. */
        void dismiss();
    }

    /** Resposta a um {@link #text}. */
    interface Text {
        /** O texto que o usuário digitou. */
        void typed(String value);
    }

    /** Pede um texto; por padrão só avisa que não há campo de texto. */
    default void text(String title, String message, String initialValue, int maxLength, Text reply) {
        // The reply is never called here, so a caller must not wait on it to continue.
        message(title, "This screen has no text field yet. Use the classic launcher to change it.");
    }

    /** Nota em markdown, mostrada sem imagens nem marcas de título. */
    default void note(String title, String markdown, String actionLabel) {
        // Removes whole lines that start with an image. Every "# " is dropped anywhere, so "##
        // Title" becomes "#Title". Braces turn into brackets.
        message(title, markdown.replaceAll("(?m)^!\\[.*\\].*\\n?", "")
                .replace("# ", "").replace("{", "[").replace("}", "]"));
    }

    /** Pergunta de duas opções; {@code run} roda se o usuário confirmar. */
    void confirm(String title, String message, String confirmLabel, String cancelLabel, Runnable run);

    /** Escolha entre opções; entrega o índice escolhido. */
    void choose(String title, String[] options, Choice picked);

    /** Aviso com texto longo. */
    void longText(String title, String text, String footer);

    /** Aviso de uma mensagem. */
    void message(String title, String message);

    /** Abre um progresso até a chamada de {@link Progress#dismiss}. */
    Progress progress(String title, String message);

    /** Mensagem rápida que some sozinha. */
    void toast(String message);

    /** Prompts sem UI: tudo vira no-op que registra no log. */
    Prompts NONE = new Prompts() {
        @Override
        public void confirm(String title, String message, String confirmLabel, String cancelLabel, Runnable run) {
            // The confirm runnable never runs, so nothing that needs confirmation happens without
            // a UI.
            Log.i("naruto", "s4l prompt (sem casca) confirm: " + title + " / " + message);
        }

        @Override
        public void choose(String title, String[] options, Choice picked) {
            // picked is never called.
            Log.i("naruto", "s4l prompt (sem casca) choose: " + title);
        }

        @Override
        public void message(String title, String message) {
            Log.i("naruto", "s4l prompt (sem casca) message: " + message);
        }

        @Override
        public void longText(String title, String text, String footer) {
            Log.i("naruto", "s4l prompt (sem casca) longText: " + title);
        }

        @Override
        public Progress progress(String title, String message) {
            // Returns a handle whose dismiss does nothing, so callers can always dismiss.
            return () -> {
            };
        }

        @Override
        public void toast(String message) {
            Log.i("naruto", "s4l prompt (sem casca) toast: " + message);
        }
    };
}
