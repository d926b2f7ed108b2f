/*
 * Stand-in for the company's FDV server, which these machines can't reach: a small working
 * replacement for the one address that the app calls, GET /api/orcamentos/<n>/pdf. With an
 * "Authorization: Bearer <token>" header it answers 200 application/pdf with a one-page PDF made
 * for quote <n>; with no bearer token, 401; any other path, 404. It listens on 127.0.0.1.
 *
 * Start: java stubs/ServidorFDV.java <port>   (0 picks a free port; the port is printed)
 */
package br.com.valdeno.fdv.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ServidorFDV {

    private static final Pattern CAMINHO_PDF = Pattern.compile("^/api/orcamentos/([0-9]+)/pdf$");

    private final HttpServer servidor;

    public ServidorFDV(int porta) throws IOException {
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        servidor.createContext("/", this::responder);
        servidor.start();
    }

    public int porta() {
        return servidor.getAddress().getPort();
    }

    public void parar() {
        servidor.stop(0);
    }

    private void responder(HttpExchange troca) throws IOException {
        String caminho = troca.getRequestURI().getPath();
        String autorizacao = troca.getRequestHeaders().getFirst("Authorization");
        System.out.println(troca.getRequestMethod() + " " + caminho);
        Matcher pdf = CAMINHO_PDF.matcher(caminho);
        byte[] corpo = new byte[0];
        int codigo;
        if (!"GET".equals(troca.getRequestMethod()) || !pdf.matches()) {
            codigo = 404;
        } else if (autorizacao == null || !autorizacao.startsWith("Bearer ")) {
            codigo = 401;
        } else {
            codigo = 200;
            corpo = pdf(pdf.group(1));
            troca.getResponseHeaders().set("Content-Type", "application/pdf");
        }
        troca.sendResponseHeaders(codigo, corpo.length == 0 ? -1 : corpo.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(corpo);
        }
    }

    /** A one-page PDF whose text names the quote: "Orcamento n. <numero>". */
    public static byte[] pdf(String numero) {
        String texto = "BT /F1 24 Tf 72 760 Td (Orcamento n. " + numero + ") Tj ET";
        String[] objetos = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                    + " /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + texto.length() + " >>\nstream\n" + texto + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        StringBuilder arquivo = new StringBuilder("%PDF-1.4\n");
        StringBuilder tabela = new StringBuilder("xref\n0 " + (objetos.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objetos.length; i++) {
            tabela.append(String.format("%010d 00000 n \n", arquivo.length()));
            arquivo.append(i + 1).append(" 0 obj\n").append(objetos[i]).append("\nendobj\n");
        }
        int inicioTabela = arquivo.length();
        arquivo.append(tabela).append("trailer\n<< /Size ").append(objetos.length + 1)
                .append(" /Root 1 0 R >>\nstartxref\n").append(inicioTabela).append("\n%%EOF\n");
        return arquivo.toString().getBytes(StandardCharsets.US_ASCII);
    }

    public static void main(String[] argumentos) throws IOException {
        ServidorFDV servidor = new ServidorFDV(argumentos.length > 0 ? Integer.parseInt(argumentos[0]) : 0);
        System.out.println("ServidorFDV em http://127.0.0.1:" + servidor.porta() + "/");
    }
}
